/*
 * Collects free-text feedback, shows a running character count against 500, and posts it with the
 * saved login id to a server on a background thread. A reply body of "1" counts as success, and
 * the handler then clears the input, shows a toast and closes the screen. Any other reply only
 * shows a failure toast.
 */
package com.velrolor.ntls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrolor.tools.HttpUtil;

public class FeedBackActivity extends CommondActivity implements
		View.OnClickListener {

	private EditText feedbackInput;
	private TextView maxNumText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback);
		SessionManager.getInstance().addActivity(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_complete).setOnClickListener(this);

		feedbackInput = (EditText) findViewById(R.id.input_feedback);
		maxNumText = (TextView) findViewById(R.id.max_num);
		feedbackInput.addTextChangedListener(textWatcher);
		maxNumText.setText("0/500");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			SessionManager.getInstance().popActivity();
			break;
		case R.id.btn_complete:
			// 提交反馈信息
			String feedBackMessage = feedbackInput.getText().toString();
			// An empty message is ignored without any notice to the user.
			if (!feedBackMessage.isEmpty()) {
				// 发送POST请求并执行
				String memberIdentity = loadPreferences("prefrence_login_info",
						"prefrence_login_loginId").get("prefrence_login_loginId");// 获取提交意见人员ID
				// Each value is URL-encoded so that characters such as & or = in the text cannot
				// split the form body.
				String param = String
						.format("method=sendAdvisory&memberIdentity=%s&advTitle=%s&content=%s",
								Uri.encode(memberIdentity), Uri.encode("建议"), Uri.encode(feedBackMessage));
				new Thread() {
					public void run() {
						String result = HttpUtil
								.post("http://www.service-portal.example/advisory.do", param);
						if (result.equals("1")) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
			}
			break;
		}

	}

	/**
	 * Message 0 means success and 1 means failure, as posted by the worker thread above. They are
	 * handled on the UI thread, where views may be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				feedbackInput.setText("");
				showToast(FeedBackActivity.this, "提交成功，感谢您的反馈");
				finish();
				break;
			case 1:
				showToast(FeedBackActivity.this, "提交失败，请稍后重试");
				break;
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String temp1 = feedbackInput.getText().toString();
			// Counts the characters of the current text, so "hello" shows "5/500".
			maxNumText.setText(temp1.length() + "/500");
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			SessionManager.getInstance().popActivity();
		}
		return false;
	}

}
