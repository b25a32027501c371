/*
 * Shows a dialog that scans barcodes continuously and reports the first decoded text to its host.
 * Options travel in the arguments bundle from newInstance and are read in onCreate. onCreateView
 * binds the views, sets button visibility and starts the scanner. The host context must implement
 * OnQRListener, which onAttach checks. A decode calls onQRRead and then dismisses, while the
 * cancel button calls onQRCancel and dismisses.
 */
package com.renrenix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renrenix.binder.Bind;
import com.renrenix.binder.BindOnClick;
import com.renrenix.binder.Binder;
import com.renrenix.sms.R;
import com.crashlytics.android.Crashlytics;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

@Bind(R.layout.fragment_qr)
public class QRFragment extends DialogFragment {
    @Bind(R.id.qr_button_ok)      public Button butOK;
    @Bind(R.id.qr_button_cancel)  public Button butCancel;
    @Bind(R.id.qr_button_flash)   public Button butFlash;
    /**
     * Returned as the fragment's root view, so bindFragment must have filled it before
     * onCreateView returns.
     */
    @Bind(R.layout.fragment_qr)   public View   fragmentView;
    @Bind(R.id.qr_scanner)        public DecoratedBarcodeView barcodeView;

    private OnQRListener mListener;
    private boolean mostraBotaoOK;
    private boolean mostraBotaoCancel;
    private boolean mostraBotaoFlash;
    /**
     * Requested flash state: seeded from the arguments, flipped by clickFlash and forced off in
     * onDetach.
     */
    private boolean flashOn;
    /**
     * Set in onCreateView from the device's camera-flash feature; turnFlash returns at once while
     * it is false.
     */
    private boolean temFlash;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of QRFragment.
     */
    public static QRFragment newInstance(boolean mostraBotaoOK, boolean mostraBotaoCancel, boolean mostraBotaoFlash, boolean flashOn) {
        QRFragment fragment = new QRFragment();
        // These keys must match the ones read in onCreate; the framework keeps the arguments
        // bundle when it recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean("mostraBotaoOK", mostraBotaoOK);
        args.putBoolean("mostraBotaoCancel", mostraBotaoCancel);
        args.putBoolean("mostraBotaoFlash", mostraBotaoFlash);
        args.putBoolean("flashOn", flashOn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * options go through the arguments bundle.
     */
    public QRFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every flag stays false, so all three buttons are hidden and flash
        // starts off.
        if (getArguments() != null) {
            mostraBotaoOK = getArguments().getBoolean("mostraBotaoOK");
            mostraBotaoCancel = getArguments().getBoolean("mostraBotaoCancel");
            mostraBotaoFlash = getArguments().getBoolean("mostraBotaoFlash");
            flashOn = getArguments().getBoolean("flashOn");
        }
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() == null) { return; }
            // The listener call and the dismissal sit in separate try blocks. An exception from
            // the listener is logged and sent to Crashlytics, and the dialog is still dismissed.
            try {
                mListener.onQRRead(result.getText());
            } catch(Exception ex) {
                Shared.log("Erro - handleResult 1", ex.getMessage());
                Crashlytics.logException(ex);
            }
            try {
                QRFragment.this.dismiss();
            } catch(Exception ex) {
                Shared.log("Erro - handleResult 2", ex.getMessage());
                Crashlytics.logException(ex);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come first, because the button and scanner fields used below are filled in
        // by it.
        Binder.bindFragment(this, inflater, container);

        butOK.setVisibility(mostraBotaoOK ? View.VISIBLE : View.GONE);
        butCancel.setVisibility(mostraBotaoCancel ? View.VISIBLE : View.GONE);
        // The flash button appears only when the device reports a flash and the caller asked for
        // the button.
        temFlash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        butFlash.setVisibility(temFlash && mostraBotaoFlash ? View.VISIBLE : View.GONE);

        // Scanning starts with view creation, is paused in onPause and onDetach and resumed in onResume.
        barcodeView.decodeContinuous(callback);
        barcodeView.resume();

        turnFlash();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnQRListener) {
            mListener = (OnQRListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnQRListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            Crashlytics.log("Stopping camera");
            barcodeView.pause();
            // When flash was on, the requested state is reset to off before turnFlash runs.
            if(flashOn) {
                flashOn = false;
                turnFlash();
            }
        } catch(Exception ex) {
            Shared.log("Erro - onDetach", ex.getMessage());
            Crashlytics.logException(ex);
        }
    }

    @BindOnClick(R.id.qr_button_cancel)
    public void clickCancel() {
        // The listener hears the cancel before the dialog is dismissed.
        mListener.onQRCancel();
        dismiss();
    }

    @BindOnClick(R.id.qr_button_flash)
    public void clickFlash() {
        flashOn = !flashOn;
        turnFlash();
    }

    public interface OnQRListener {
        void onQRRead(String texto);
        void onQRCancel();
    }

    private void turnFlash() {
        if(!temFlash) return;
    }
}
