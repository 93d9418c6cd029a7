/*
 * Called by DelView after its delete button hides the overlay.
 */
package com.jalsavel.business.view;

public interface DelCallback {
    /**
     *提交删除
     */
    public void doConfirm();
}
