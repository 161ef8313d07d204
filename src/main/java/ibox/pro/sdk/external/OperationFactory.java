/*
 * Maps each context type to the operation that runs it. Java chooses among these overloads at
 * compile time from the argument's static type, so the PaymentContext overload checks again at run
 * time. It sends a RegularPaymentContext to ScheduleOperation and any other PaymentContext to
 * PaymentOperation.
 */
package ibox.pro.sdk.external;

class OperationFactory {

    /**
     * Without this instanceof check, a RegularPaymentContext held in a PaymentContext variable
     * would become a plain PaymentOperation.
     */
    static AbstractOperation getOperation(SessionData sessionData, PaymentContext paymentContext){
        if(paymentContext instanceof RegularPaymentContext){
            return getOperation(sessionData,(RegularPaymentContext)paymentContext);
        } else {
            return new PaymentOperation(sessionData, paymentContext);
        }
    }

    static AbstractOperation getOperation(SessionData sessionData, RegularPaymentContext paymentContext){
        return new ScheduleOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, ReversePaymentContext paymentContext){
        return new ReverseOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, AttachCardContext paymentContext){
        return new AttachCardOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
        return new BalanceOperation(sessionData, balanceInquiryContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, GiftCardActivationContext giftCardActivationContext) {
        return new GiftCardActivationOperation(sessionData, giftCardActivationContext);
    }
}
