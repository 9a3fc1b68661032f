/*
 * Form for creating or editing a local connection. onCreate binds the annotated views, fills both
 * spinners and, when a record is passed in, copies its fields into the form. The back and complete
 * buttons both end in SessionManager.finishActivity, and complete first validates the input and
 * saves it through DbManager. The identity checkbox chooses between two modes: a server
 * identifier, or an IP and port. checkServer and text are package-visible because
 * AddTuneConnectActivity reuses them.
 */
package com.velrolor.ntls;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velrolor.data.LocalConnectData;

import unnamed.ClickBinding;
import unnamed.ContentBinder;
import unnamed.DbManager;
import unnamed.ViewId;

/**
 * 添加或编辑本地连接：服务器 IP 和端口，或服务器标识
 */
public class AddConnectActivity extends CommondActivity {

	@ViewId(id = R.id.add_name)
	private EditText nameEdit;
	@ViewId(id = R.id.add_use_identity)
	private CheckBox identityCheck;
	@ViewId(id = R.id.add_ip)
	private EditText ipEdit;
	@ViewId(id = R.id.add_port)
	private EditText portEdit;
	@ViewId(id = R.id.add_protocol)
	private Spinner protocolSpinner;
	@ViewId(id = R.id.add_alg)
	private Spinner algSpinner;
	@ViewId(id = R.id.add_zip)
	private CheckBox zipCheck;
	@ViewId(id = R.id.add_router)
	private CheckBox routerCheck;
	@ViewId(id = R.id.add_server)
	private EditText serverEdit;
	@ViewId(id = R.id.add_pkey)
	private EditText pkeyEdit;
	@ViewId(id = R.id.add_auto)
	private CheckBox autoCheck;
	@ViewId(id = R.id.add_reconnect)
	private CheckBox reconnectCheck;

	private LocalConnectData connectData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering with SessionManager is what lets finishActivity and finishAll close this
		// screen later.
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.layout_add_connect);
		// Injection must follow setContentView, because it looks the annotated views up in the
		// inflated layout.
		ContentBinder.inject(this);
		// Protocol and algorithm are stored as spinner positions, so the order of these arrays
		// fixes what a saved value means.
		protocolSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				NtlsApplication.transportProtocols));
		algSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				NtlsApplication.encryptionAlgorithms));
		connectData = getIntent().getParcelableExtra("ConnectData_Intent");
		if (connectData != null) {
			nameEdit.setText(connectData.getConnectsName());
			// Whether the record uses a server identifier arrives as its own extra and is not
			// derived from the record.
			identityCheck.setChecked(getIntent().getBooleanExtra("Edit_Ibc_ConnectData_Intent", false));
			ipEdit.setText(connectData.getIp());
			portEdit.setText(connectData.getPort());
			protocolSpinner.setSelection(connectData.getProtocol());
			algSpinner.setSelection(connectData.getPalg());
			zipCheck.setChecked(connectData.getZip() == 1);
			routerCheck.setChecked(connectData.getRouterMode() == 1);
			serverEdit.setText(connectData.getServer());
			pkeyEdit.setText(connectData.getPkey());
			autoCheck.setChecked(connectData.getAutoDoConnect() == 1);
			reconnectCheck.setChecked(connectData.getReConnect() == 1);
		}
	}

	@ClickBinding(ids = { R.id.btn_back, R.id.btn_complete })
	public void onViewClick(View view) {
		if (view.getId() == R.id.btn_complete) {
			String error = checkInput();
			if (error != null) {
				showToast(this, error);
				return;
			}
			save();
		}
		SessionManager.getInstance().finishActivity(this);
	}

	private String checkInput() {
		if (!identityCheck.isChecked()) {
			return checkServer(nameEdit, ipEdit, portEdit);
		}
		if (text(nameEdit).length() == 0) {
			return "连接名称不能为空";
		}
		return text(serverEdit).length() == 0 ? "服务器标识不能为空" : null;
	}

	/** 名称、服务器IP和端口的检查，有误时返回提示 */
	static String checkServer(EditText nameEdit, EditText ipEdit, EditText portEdit) {
		if (text(nameEdit).length() == 0) {
			return "连接名称不能为空";
		}
		if (text(ipEdit).length() == 0) {
			return "服务器IP不能为空";
		}
		// The port must be one or more digits: "8080" passes, while "", "80a" or "-1" fail. No
		// range is checked, so "99999" passes.
		return text(portEdit).matches("\\d+") ? null : "请输入正确的端口";
	}

	private void save() {
		boolean editing = connectData != null;
		if (!editing) {
			connectData = new LocalConnectData();
		}
		// Only the fields of the chosen mode are kept. Identity mode stores the server and clears
		// IP and port, and the other mode does the reverse. Router mode is saved as 0 in identity
		// mode even if its box is checked.
		boolean identity = identityCheck.isChecked();
		connectData.setConnectsName(text(nameEdit));
		connectData.setServer(identity ? text(serverEdit) : null);
		connectData.setIp(identity ? null : text(ipEdit));
		connectData.setPort(identity ? null : text(portEdit));
		connectData.setProtocol(protocolSpinner.getSelectedItemPosition());
		connectData.setPalg(algSpinner.getSelectedItemPosition());
		connectData.setZip(zipCheck.isChecked() ? 1 : 0);
		connectData.setRouterMode(!identity && routerCheck.isChecked() ? 1 : 0);
		connectData.setPkey(text(pkeyEdit));
		connectData.setAutoDoConnect(autoCheck.isChecked() ? 1 : 0);
		connectData.setReConnect(reconnectCheck.isChecked() ? 1 : 0);
		DbManager dbManager = DbManager.getInstance(this);
		// An edited record keeps the id it was passed with, and updateConnect uses that id to find
		// its row.
		if (editing) {
			dbManager.updateConnect(connectData);
		} else {
			dbManager.insertConnect(connectData);
		}
		setResult(RESULT_OK);
	}

	static String text(EditText edit) {
		return edit.getText().toString().trim();
	}
}
