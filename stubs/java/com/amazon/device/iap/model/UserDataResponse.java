// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public UserData getUserData() { return userData; }
}
