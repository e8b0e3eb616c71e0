/*
 * A PlatformServiceClient set up for the given application ID. It uses the get-access-token
 * request and reply message codes at protocol version 20121101. populateRequestBundle adds no
 * fields of its own to the request bundle.
 */
package com.norsalix.facebook;

import android.content.Context;
import android.os.Bundle;

import com.norsalix.facebook.internal.PlatformServiceClient;

final class GetTokenClient extends PlatformServiceClient {
    GetTokenClient(Context context, String applicationId) {
        super(context, NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REQUEST,
                NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REPLY,
                NativeProtocol.PROTOCOL_VERSION_20121101, applicationId);
    }

    @Override
    protected void populateRequestBundle(Bundle data) {
    }
}
