package ru.norvilio.norvilio.kassakafe.utils;

import ru.norvilio.norvilio.kassakafe.views.MainActivity;

/**
 * Colour of a basket line's status; lines take the order statuses, so StatusOrder maps them.
 * Written in Java so that both the setter calls and the property syntax reach it from Kotlin.
 */
public class StatusBasket {

    private final StatusOrder statusOrder = new StatusOrder();

    public MainActivity getMainActivity() {
        return statusOrder.getMainActivity();
    }

    public void setMainActivity(MainActivity mainActivity) {
        statusOrder.setMainActivity(mainActivity);
    }

    public Integer getStatus() {
        return statusOrder.getStatus();
    }

    public void setStatus(Integer status) {
        statusOrder.setStatus(status);
    }

    public int getColor() {
        return statusOrder.getColor();
    }
}
