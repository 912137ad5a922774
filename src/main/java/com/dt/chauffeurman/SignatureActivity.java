/*
 * Captures a customer or supervisor signature drawn on a SignatureView and uploads it for an
 * order. The order id, the approval flag and the details text arrive as intent extras. The
 * supervisor flag changes the title, shows the name and reference fields, and requires them to be
 * filled before saving. Saving posts processImage, which compresses the drawing to PNG and puts
 * the bytes in the result intent. It then sends them Base64-encoded, with the supervisor fields
 * and order id, in a JSON POST, and finishes only when the server's status is true.
 */
package com.dt.chauffeurman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dt.chauffeurman.utils.ImageUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SignatureActivity extends SherlockFragmentActivity {

	private static final String TAG = SignatureActivity.class.getSimpleName();

	SignatureView mSignature;

    String orderId;

    boolean isApprovalSignature = false;

    ImageView baseImage;

	int color = Color.RED;

	Target mTarget;
    Bitmap bmp ;
    CustomLocalloadTarget localLoadTarget = new CustomLocalloadTarget();

    RelativeLayout mOrderDetailsView;
    TypeFacedTextView mOrderDetails;

    FrameLayout mContent;
    EditText mSupervisorName, mSupervisorReference;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vehicletype_attach);
        setTitle("Customer Signature");

        // getExtras is used without a null check, so the activity expects an intent carrying these
        // extras.
        orderId = getIntent().getExtras().getString("OrderId");
        isApprovalSignature = getIntent().getExtras().getBoolean("IsSupervisorApproval");

		mContent = (FrameLayout) findViewById(R.id.framecontainer);
        mOrderDetails = (TypeFacedTextView) findViewById(R.id.orderDetails);
        mOrderDetailsView = (RelativeLayout) findViewById(R.id.orderDetailsView);
        mSupervisorName = (EditText) findViewById(R.id.supervisorName);
        mSupervisorReference = (EditText) findViewById(R.id.supervisorReference);
        mOrderDetails.setText(getIntent().getExtras().getString("OrderDetails"));

        if(isApprovalSignature){
            setTitle("Supervisor Signature");
            mSupervisorName.setVisibility(View.VISIBLE);
            mSupervisorReference.setVisibility(View.VISIBLE);
        }

		baseImage = new ImageView(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		baseImage.setLayoutParams(params);
				
		// The signature view is added after baseImage, so it sits on top in the FrameLayout and
		// takes the touches.
		mSignature = new SignatureView(this, null, color);

		mContent.addView(baseImage);
		mContent.addView(mSignature, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);


	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.signature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.clear) {
			mSignature.clear();
			// isdrawn is reset by hand alongside clear().
			mSignature.isdrawn = false;
		} else {

            // Any item other than clear counts as save. For supervisor approval, the name and then
            // the reference must be non-blank, and each missing one stops with its own toast.
            if(isApprovalSignature){

                if(mSupervisorName.getText().toString().trim().isEmpty()){
                    DispatchApp.Toast(this, "Kindly Enter Supervisor Name");
                } else if(mSupervisorReference.getText().toString().trim().isEmpty()){
                    DispatchApp.Toast(this, "Kindly Enter Reference ID");
                } else {
                    Handler handler = new Handler();
                    DispatchApp.showProgressDialog(this, 1);
                    // Posting to a Handler on this thread runs processImage after the current menu
                    // callback returns, once the progress dialog has been shown.
                    handler.post(processImage);
                }

            } else {
                Handler handler = new Handler();
                DispatchApp.showProgressDialog(this, 1);
                handler.post(processImage);
            }
		}
		return true;
	}

    Runnable processImage = new Runnable() {
        @Override
        public void run() {
            Bundle bundle = new Bundle();

            byte[] byteArray = null;

            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }

            try {
                DispatchApp.showProgressDialog(SignatureActivity.this, 0);
                // Compresses what the signature view currently displays to PNG bytes.
                byteArray = ImageUtils.loadAndCompressBitmapFromView(mSignature, Bitmap.CompressFormat.PNG);
                DispatchApp.showProgressDialog(SignatureActivity.this, 0);

            } catch (Exception e) {
                DispatchApp.showProgressDialog(SignatureActivity.this, 0);

                e.printStackTrace();
                DispatchApp.Toast(SignatureActivity.this, "An error occured while processing..");
                SignatureActivity.this.finish();
            }
            if (byteArray == null) {
                DispatchApp.Toast(SignatureActivity.this, "An error occured while processing..");
                SignatureActivity.this.finish();
            } else {
                bundle.putByteArray("signature", byteArray);
                final Intent intent = new Intent();
                intent.putExtras(bundle);
                // The result is set to OK with the bytes before the upload starts. A successful
                // upload sets the same intent again just before finishing.
                setResult(RESULT_OK, intent);

                if (bmp != null) {
                    bmp.recycle();
                    bmp = null;
                }
                JsonObject obj = new JsonObject();
                try{

                    obj.addProperty("orderId", orderId);
                    obj.addProperty("SupervisorName", mSupervisorName.getText().toString().trim());
                    obj.addProperty("SupervisorReference", mSupervisorReference.getText().toString().trim());
                    // 28 marks a supervisor signature, 27 a customer signature
                    obj.addProperty("mappingForUno", (isApprovalSignature) ? 28 : 27);
                    // Base64.DEFAULT output contains line breaks, and the server receives the
                    // signature in that form.
                    obj.addProperty("signature", Base64.encodeToString(byteArray , Base64.DEFAULT));

                } catch (Exception e){
                    e.printStackTrace();
                }

                DispatchApp.showProgressDialog(SignatureActivity.this, 1);

                // POSTs the JSON body to baseUrl plus "InsertCustomerSignature" and hides the
                // progress dialog when the response arrives. The activity finishes only if the
                // response parses and its status field is true. Otherwise a toast appears and the
                // screen stays open, so the user can retry.
                Ion.with(SignatureActivity.this)
                        .load(DispatchApp.baseUrl + "InsertCustomerSignature")
                        .setJsonObjectBody(obj)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                DispatchApp.showProgressDialog(SignatureActivity.this, 0);
                                if((e == null) && (result != null)) {
                                    Log.d(TAG, result.toString());
                                    if (result.get("status").getAsBoolean()) {
                                        DispatchApp.Toast(SignatureActivity.this,
                                                "Uploaded Signature!");
                                        SignatureActivity.this.setResult(RESULT_OK, intent);
                                        SignatureActivity.this.finish();
                                    } else {
                                        DispatchApp.Toast(SignatureActivity.this, "Error in Connection!");
                                    }
                                } else {
                                    DispatchApp.Toast(SignatureActivity.this, "Error in Connection!");
                                }
                            }
                        });
            }
        }
    };

	@Override
	protected void onDestroy() {
		// localLoadTarget is always set at construction, so its Picasso request is always
		// cancelled here. Cancelling stops a late load from calling back into a destroyed
		// activity.
		if (localLoadTarget != null) {
			Picasso.with(this).cancelRequest(localLoadTarget);
		}

		if (mTarget != null) {
			Picasso.with(this).cancelRequest(mTarget);
		}

		if (mSignature != null) {
			mSignature.invalidate();
			mSignature.clear();
			mSignature = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Picasso target that sets a loaded bitmap as the signature view's background. Failures and
	 * the placeholder stage are ignored.
	 */
	public class CustomLocalloadTarget implements Target {

		@Override
		public void onBitmapFailed(Drawable arg0) {
		}

		@Override
		public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
			mSignature.setBackgroundDrawable(new BitmapDrawable(arg0));

		}

		@Override
		public void onPrepareLoad(Drawable arg0) {
		}
	}

}
