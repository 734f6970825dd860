/*
 * Shows a login form and, once onStart has wired the OK button, reads email, password and the
 * remember checkbox, clears both text fields and hands the values to AppHelper's login manager
 * with a Handler. The Handler's callback reads the "result" string from the reply: "OK" shows a
 * success toast and, when the host is MainActivity, hides the keyboard and tells the
 * ToggleListener true; any other result shows a failure toast.
 */
package com.nornetro.android.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.ToggleListener;

public class LoginFragment extends Fragment implements View.OnClickListener {

	private ToggleListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// getView is null if onCreateView produced no view; then the button stays unwired.
		if(getView() != null){
			Button ok = (Button) getView().findViewById(R.id.ok);
			ok.setOnClickListener(this);
		}
	}
	
	public void setListener(ToggleListener listener) {
		this.listener = listener;
	}

	// ----------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			if(getView() != null){
				Boolean remember = ((CheckBox) getView().findViewById(R.id.checkBox1)).isChecked();
				EditText emailField = (EditText)getView().findViewById(R.id.username);
				String email = emailField.getText().toString();
				// Both fields are emptied right after reading, so the form is blank whatever the
				// login result.
				emailField.setText("");
				
				EditText passwordField = (EditText)getView().findViewById(R.id.password);
				String password = passwordField.getText().toString();
				passwordField.setText("");
				
				Handler.Callback callback = new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						final LoginFragment frag = LoginFragment.this;
						String status = msg.getData().getString("result");
						if("OK".equals(status)){
							if(frag != null && frag.getActivity() != null){
								Toast toast = Toast.makeText(frag.getActivity(),"Login successful", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

								if(frag.getActivity() instanceof MainActivity){
									hideKeyboard();
									if(listener != null){
										listener.onSelectionChanged(true);
									}
								}
							}
						}
						else{
							// The activity may be gone by the time the reply arrives, so no toast
							// is shown then.
							if(frag.getActivity() != null){
								Toast toast = Toast.makeText(frag.getActivity(),"Login failed", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
						return true;
					}
				};
				// The Handler binds to the looper of the thread running onClick, so handleMessage
				// runs on that thread.
				Handler handler = new Handler(callback);
				
				
					AppHelper
					.getInstance()
					.getLoginManager()
					.login(email, password, remember, true, getActivity(), handler);
			}
			break;
		default:
			break;
		}
	}
	
	protected void hideKeyboard(){
		// Hides the soft keyboard using the username field's window token; does nothing without an
		// activity and view.
		if(getActivity() != null && getView() != null){
			EditText usernameField = (EditText) getView().findViewById(R.id.username);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		}
	}
}
