/*
 * Drives a regular (scheduled) payment from a RegularPaymentContext, which supplies every
 * schedule, amount and receipt value sent to the server. The caller first runs requestSteps so the
 * server computes the schedule steps from the recurrence fields, then records the outcome with
 * setStepsConfirmed. isPrepared then tells whether submit may follow, and a managed context counts
 * as prepared without confirmed steps. submit combines the context's values with the reader data
 * held by AbstractOperation into one request.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class ScheduleOperation extends AbstractOperation {

	private RegularPaymentContext regPaymentContext;

	ScheduleOperation(SessionData sessionData, RegularPaymentContext regPaymentContext) {
		super(sessionData);
		
		this.regPaymentContext = regPaymentContext;
	}

	RegularPaymentContext getContext() {
		return regPaymentContext;
	}

	@Override
	PaymentController.Currency getCurrency() {
		return regPaymentContext.getCurrency();
	}

	/**
	 * Passes only the amount and recurrence fields, with no reader data.
	 */
	APIClient.APIScheduleStepResult requestSteps(final Context ctx) {
		
		return APIClient.Schedule.Step.get(ctx, getSessionData(), regPaymentContext.getRepeatType(), 
				regPaymentContext.getAmount(), regPaymentContext.getMonth(), regPaymentContext.getMonth(), 
				regPaymentContext.getDay(), regPaymentContext.getHour(), regPaymentContext.getMinute(), 
				regPaymentContext.getStartDate(), regPaymentContext.getEndDate(), 
				regPaymentContext.getDayOfWeek(), regPaymentContext.getArbitraryDays(), 
				regPaymentContext.getRepeatCount(), regPaymentContext.getEndType());
	}

	/**
	 * Stays false until setStepsConfirmed is called, and requestSteps does not change it.
	 */
	private boolean stepsConfirmed;

	boolean isStepsConfirmed() {
		return stepsConfirmed;
	}

	void setStepsConfirmed(boolean success) {
		stepsConfirmed = success;
	}

	boolean isPrepared() {
		return isStepsConfirmed() || regPaymentContext.isManaged();
	}

	@Override
	String getAcquirerCode() {
		return regPaymentContext.getAcquirerCode();
	}

	@Override
	double getAmount() {
		// Fixed value for the base class; the scheduled amount itself reaches the server through
		// regPaymentContext.getAmount() in requestSteps and submit.
		return 1;
	}

	@Override
	String getDescription() {
		return null;
	}

	@Override
	int getERN() {
		return 0;
	}

	@Override
	APIPaymentActionResult submit(Context ctx) {

		// Input type and reader fields come from the inherited getters, while every other value is
		// read from the context.
		return APIClient.Schedule.submit(ctx, getSessionData(), 
				regPaymentContext.getAmount(), regPaymentContext.getDescription(), 
				getInputType(), getReaderTypeString(), getReaderData(), getReaderInfo(),
				regPaymentContext.getReceiptEmail(), regPaymentContext.getReceiptPhone(), 
				regPaymentContext.getImagePath(), regPaymentContext.getRepeatType(), 
				regPaymentContext.getMonth(), regPaymentContext.getMonth(), 
				regPaymentContext.getDay(), regPaymentContext.getHour(),  
				regPaymentContext.getMinute(), regPaymentContext.getStartDate(), 
				regPaymentContext.getEndDate(), regPaymentContext.getDayOfWeek(), 
				regPaymentContext.getArbitraryDays(), regPaymentContext.getRepeatCount(), 
				regPaymentContext.getEndType(), regPaymentContext.getPaymentProductCode(),
				regPaymentContext.getPaymentProductTextData(), regPaymentContext.getPaymentProductImageData(),
				regPaymentContext.getExtID());
	}
	
	@Override
	Serializable getOperationContext() {
		
		return regPaymentContext;
	}
}
