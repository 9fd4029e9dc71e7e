package com.torvevex.networklib.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Base of all response entities. The "status" of a response body decides whether the request
 * succeeded, see BaseWebResponseHandler.isValidResponse.
 */
public class BaseEntity {

    @SerializedName("status")
    private String mStatus;

    public String getStatus() {
        return mStatus;
    }
}
