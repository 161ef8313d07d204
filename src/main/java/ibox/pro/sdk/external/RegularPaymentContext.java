/*
 * Holds a scheduled payment's timing on top of the inherited payment data. The fields are set
 * through chained setters, each returning this, and read back through matching getters. Nothing
 * here checks that the fields agree with each other. For example, it does not check that endDate
 * follows startDate or that repeatCount fits endType: values are stored exactly as given.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * A regular (scheduled) payment: the payment data of PaymentContext plus the schedule, which
 * ScheduleOperation passes to the server as it is. A managed schedule is registered without the
 * steps being shown for confirmation first.
 */
public class RegularPaymentContext extends PaymentContext {

    private PaymentController.RegularRepeatType repeatType;
    /**
     * Boxed Integers, so null means the part was never set, which differs from an explicit 0;
     * unboxing a getter's null into an int throws NullPointerException.
     */
    private Integer month, day, hour, minute, dayOfWeek, repeatCount;
    /**
     * Dates are kept by reference, so mutating the passed Date later changes the stored schedule
     * too.
     */
    private Date startDate, endDate;
    private List<Date> arbitraryDays;
    private PaymentController.RegularEndType endType;
    private boolean managed;

    public PaymentController.RegularRepeatType getRepeatType() { return repeatType; }
    public RegularPaymentContext setRepeatType(PaymentController.RegularRepeatType repeatType) { this.repeatType = repeatType; return this; }
    public Integer getMonth() { return month; }
    public RegularPaymentContext setMonth(Integer month) { this.month = month; return this; }
    public Integer getDay() { return day; }
    public RegularPaymentContext setDay(Integer day) { this.day = day; return this; }
    public Integer getHour() { return hour; }
    public RegularPaymentContext setHour(Integer hour) { this.hour = hour; return this; }
    public Integer getMinute() { return minute; }
    public RegularPaymentContext setMinute(Integer minute) { this.minute = minute; return this; }
    public Date getStartDate() { return startDate; }
    public RegularPaymentContext setStartDate(Date startDate) { this.startDate = startDate; return this; }
    public Date getEndDate() { return endDate; }
    public RegularPaymentContext setEndDate(Date endDate) { this.endDate = endDate; return this; }
    public Integer getDayOfWeek() { return dayOfWeek; }
    public RegularPaymentContext setDayOfWeek(Integer dayOfWeek) { this.dayOfWeek = dayOfWeek; return this; }
    /**
     * Returns the stored list itself; changes made through it alter this context.
     */
    public List<Date> getArbitraryDays() { return arbitraryDays; }
    /**
     * Keeps the caller's list rather than a copy, and null is accepted as no arbitrary days.
     */
    public RegularPaymentContext setArbitraryDays(List<Date> arbitraryDays) { this.arbitraryDays = arbitraryDays; return this; }
    public Integer getRepeatCount() { return repeatCount; }
    public RegularPaymentContext setRepeatCount(Integer repeatCount) { this.repeatCount = repeatCount; return this; }
    public PaymentController.RegularEndType getEndType() { return endType; }
    public RegularPaymentContext setEndType(PaymentController.RegularEndType endType) { this.endType = endType; return this; }
    /**
     * False unless setManaged(true) was called, since a boolean field starts false.
     */
    public boolean isManaged() { return managed; }
    public RegularPaymentContext setManaged(boolean managed) { this.managed = managed; return this; }
}
