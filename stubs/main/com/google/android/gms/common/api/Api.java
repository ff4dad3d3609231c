// Stand-in for play-services-base's Api: the token of an API that a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
