// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.PurchaseResponse.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public Receipt getReceipt() { return receipt; }
}
