/*
 * Gathers the callback interfaces the subscription service uses for login, registration, password
 * actions, service features, payments, the Google service and account lookup. Failure callbacks
 * carry the service's enum reason and, for login and registration, a message.
 */
package com.sollario.subscriptionservice.subscription.component;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;

public class Listeners {

    public interface Listener_SubscriptionLogin {
        void successful();
        void failed(SubscriptionService.LOGIN_FAILURE failReason, String failureMessage);
    }

    public interface Listener_SubscriptionRegister {
        void successful();
        void failed(SubscriptionService.REGISTER_FAILURE failReason, String failureMessage);
    }

    public interface Listener_SubscriptionPassword {
        void successful(int action);
        void failed(int action, boolean showMessage, SollaRioCustomService.PASSWORD_FAILURE failReason);
    }

    /**
     * Each method names one feature or login requirement. The last one applies to a single
     * publication and says whether it uses payments.
     */
    public interface Listener_Services {
        void ready();
        void usesSubscriptions();
        void hasPayments();
        void usesWebLogin();
        void readerRequiresLogin();
        void articlesRequireLogin();
        void appRequiresLogin();
        void commentsRequiresLogin();
        void specificPublicationRequiresLogin(String publicationId, boolean isPayments);
    }

    public interface Listener_PaymentResponse {
        /**
         * Returns the purchased item and its position alongside the store receipt.
         */
        void onSuccess(Object item, int position, PS_PurchaseReceipt receipt);
        void onFailure();
    }

    public interface Listener_GoogleService {
        void ready();
    }

    public interface PaymentsListener {
        void paymentsReady();
        void paymentsFailed();
    }

    public interface AccountListener {
        void accountIdFound();
    }
}
