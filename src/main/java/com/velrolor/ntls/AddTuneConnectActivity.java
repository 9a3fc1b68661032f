/*
 * Form for creating or editing a VPN connection with a name, IP, port, key and two flags. It
 * reuses AddConnectActivity's validation and trimming. Like that form, it registers with
 * SessionManager and closes through finishActivity after back or a successful save.
 */
package com.velrolor.ntls;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velrolor.data.TuneConnectData;

import unnamed.ClickBinding;
import unnamed.ContentBinder;
import unnamed.DbManager;
import unnamed.ViewId;

import static com.velrolor.ntls.AddConnectActivity.text;

/**
 * 添加或编辑 VPN 连接
 */
public class AddTuneConnectActivity extends CommondActivity {

	@ViewId(id = R.id.add_name)
	private EditText nameEdit;
	@ViewId(id = R.id.add_ip)
	private EditText ipEdit;
	@ViewId(id = R.id.add_port)
	private EditText portEdit;
	@ViewId(id = R.id.add_pkey)
	private EditText pkeyEdit;
	@ViewId(id = R.id.add_auto)
	private CheckBox autoCheck;
	@ViewId(id = R.id.add_reconnect)
	private CheckBox reconnectCheck;

	private TuneConnectData connectData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.layout_add_tune);
		ContentBinder.inject(this);
		// The extra defaults to true, which means add. Only an explicit false switches to edit
		// mode, and edit mode then requires a ConnectData_Intent parcel because the parcel is read
		// without a null check.
		if (!getIntent().getBooleanExtra("Add_Tune_ConnectData_Intent", true)) {
			connectData = getIntent().getParcelableExtra("ConnectData_Intent");
			nameEdit.setText(connectData.getConnectsName());
			ipEdit.setText(connectData.getIp());
			portEdit.setText(connectData.getPort());
			pkeyEdit.setText(connectData.getPkey());
			autoCheck.setChecked(connectData.getAutoDoConnect() == 1);
			reconnectCheck.setChecked(connectData.getReConnect() == 1);
		}
	}

	@ClickBinding(ids = { R.id.btn_back, R.id.btn_complete })
	public void onViewClick(View view) {
		if (view.getId() == R.id.btn_complete) {
			// Validation stops at the first problem, so the user sees one message at a time and
			// the form stays open.
			String error = AddConnectActivity.checkServer(nameEdit, ipEdit, portEdit);
			if (error != null) {
				showToast(this, error);
				return;
			}
			save();
		}
		SessionManager.getInstance().finishActivity(this);
	}

	private void save() {
		// A null connectData means add mode. In edit mode the record keeps its id, so
		// updateTuneConnect rewrites the same row.
		boolean editing = connectData != null;
		if (!editing) {
			connectData = new TuneConnectData();
		}
		connectData.setConnectsName(text(nameEdit));
		connectData.setIp(text(ipEdit));
		connectData.setPort(text(portEdit));
		connectData.setPkey(text(pkeyEdit));
		connectData.setAutoDoConnect(autoCheck.isChecked() ? 1 : 0);
		connectData.setReConnect(reconnectCheck.isChecked() ? 1 : 0);
		DbManager dbManager = DbManager.getInstance(this);
		if (editing) {
			dbManager.updateTuneConnect(connectData);
		} else {
			dbManager.insertTuneConnect(connectData);
		}
	}
}
