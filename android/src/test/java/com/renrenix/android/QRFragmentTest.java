/*
 * Robolectric test that shows a QRFragment as a dialog inside a host activity. It checks that the
 * fragment bound its views, then checks that the cancel button reaches the host through the
 * OnQRListener callback and removes the fragment.
 */
package com.renrenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRFragmentTest {
	/**
	 * The host activity is the fragment's listener and records only the cancel callback.
	 */
	public static class Host extends FragmentActivity implements QRFragment.OnQRListener {
		boolean cancelado;

		public void onQRRead(String texto) {
		}

		public void onQRCancel() {
			cancelado = true;
		}
	}

	@Test
	public void bindsItsViewsAndCancelTellsTheHost() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		QRFragment qr = QRFragment.newInstance(true, true, true, false);
		qr.show(host.getSupportFragmentManager(), "qr");
		// Runs the show transaction now so that the view fields exist before they are asserted.
		host.getSupportFragmentManager().executePendingTransactions();

		assertSame(qr.fragmentView, qr.getView());
		assertNotNull(qr.barcodeView);
		assertEquals(View.VISIBLE, qr.butOK.getVisibility());
		assertEquals(View.GONE, qr.butFlash.getVisibility()); // no camera flash on this device
		qr.butCancel.performClick();
		host.getSupportFragmentManager().executePendingTransactions();
		assertTrue(host.cancelado);
		assertFalse(qr.isAdded());
	}
}
