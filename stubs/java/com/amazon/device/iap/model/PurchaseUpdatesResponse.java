// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.PurchaseUpdatesResponse.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return requestStatus; }
    public List<Receipt> getReceipts() { return receipts; }
}
