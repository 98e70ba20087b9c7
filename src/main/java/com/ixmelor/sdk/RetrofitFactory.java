package com.ixmelor.sdk;

import retrofit2.Retrofit;

public final class RetrofitFactory {
    // The builder's own settings are kept; its client is the SDK's OkHttp3 client.
    public static Retrofit create(Retrofit.Builder builder) {
        return builder.client(OkHttp3ClientFactory.create()).build();
    }
}
