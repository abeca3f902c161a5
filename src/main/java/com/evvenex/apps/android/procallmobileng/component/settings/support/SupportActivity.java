/*
 * Hosts SupportFragment and turns four click handlers into a presence change. Each handler passes
 * the integer value of one absent-state enum to setNewPresenceAndPopActivity. That method asks the
 * contact manager to set the user's own absent state and then leaves the screen.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.support;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asn.AsnAbsentStateSetUserOperation;
import com.evvenex.asnconnector.connection.RequestListener;

public class SupportActivity extends AbstractActivity
{

    /**
     * The public signature with a single View parameter is the form Android requires for handlers
     * named in a layout's onClick attribute; the view itself is not read.
     */
    public void availableClicked(View view)
    {
        setNewPresenceAndPopActivity(AsnAbsentStateEnum.EABSENTSTATENOTABSENT.getValue());
    }

    public void busyClicked(View view)
    {
        setNewPresenceAndPopActivity(AsnAbsentStateEnum.EABSENTSTATEBUSY.getValue());
    }

    public void absentClicked(View view)
    {
        setNewPresenceAndPopActivity(AsnAbsentStateEnum.EABSENTSTATEOUTOFOFFICE.getValue());
    }

    public void dndClicked(View view)
    {
        setNewPresenceAndPopActivity(AsnAbsentStateEnum.EABSENTSTATEDONOTDISTURB.getValue());
    }

    private void setNewPresenceAndPopActivity(int newPresence)
    {
        // The request goes out with an empty listener, and onBackPressed runs right after it is
        // issued, so the screen closes without waiting for requestFinished.
        ProcallApp.getInstance().getContactManager().setMyAbsentState(newPresence, new RequestListener<AsnAbsentStateSetUserOperation>() {
            @Override
            public void requestFinished(AsnAbsentStateSetUserOperation object, Exception ex) {

            }
        });
        onBackPressed();
    }

    @Override
    protected Fragment createFragment() {
        return new SupportFragment();
    }

    @Override
    protected void putExtraArgs(Bundle extras) {

    }

}
