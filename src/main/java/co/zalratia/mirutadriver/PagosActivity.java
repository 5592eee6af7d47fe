/*
 * Lists the driver's payments filtered by the state picked in a spinner. The spinner holds every
 * EstadoPago value, and each selection calls fillData(true), which resets to page 1 with a new
 * list and adapter before requesting that page. Received payments are appended to the list and the
 * adapter is notified, while fillData(false) keeps the list and asks for the next page. The last
 * progress dialog is kept so that onDestroy can close it.
 */
package co.zalratia.mirutadriver;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.EnumAdapter;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.PagoListAdapter;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.Models.EstadoPago;
import co.zalratia.mirutalibrary.Models.Pago;
import co.zalratia.mirutalibrary.Models.ServerResponse;

import java.util.ArrayList;

public class PagosActivity extends BaseActivity {
	
	private Spinner spnEstado;
	private ListView lvwPagos;
	
	/**
	 * Same order as the spinner adapter, so the selected position indexes it directly.
	 */
	private EstadoPago[] _estados;
	private int _page;
	private ArrayList<Pago> _pagos;
	private PagoListAdapter _adapter;
	private ProgressDialog _dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pagos);
		
		spnEstado = (Spinner) findViewById(R.id.spnEstado);
		lvwPagos = (ListView) findViewById(R.id.lvwPagos);
		
		fillEstado();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A query still pending must not leave its dialog on the closed screen.
		if (_dialog != null) _dialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pagos, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void fillEstado() {
		_estados = EstadoPago.values();
		spnEstado.setAdapter(new EnumAdapter(this, _estados));
		// A spinner also reports its initial selection, so the first query runs without any user
		// action.
		spnEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				fillData(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void fillData(boolean first) {
		if (first) {
			_page = 1;
			// A new list and adapter replace the old ones, so switching state never mixes payments
			// from two filters.
			_pagos = new ArrayList<Pago>();
			_adapter = new PagoListAdapter(this, _pagos);
			lvwPagos.setAdapter(_adapter);
		}
		else {
			_page++;
		}
		// The dialog is kept both locally for the callback and in _dialog for onDestroy.
		final ProgressDialog dialog = _dialog = ProgressDialog.show(PagosActivity.this, "Espere", "Consultando informacion...", true);
		int index = spnEstado.getSelectedItemPosition();
		Pago.lista(_estados[index], _page, 99999, new IDataCallback<Pago[]>() {
			@Override
			public void onFinish(ServerResponse response, Pago[] data) {
				// A screen closed meanwhile already dismissed the dialog and shows nothing more.
				if (isDestroyed()) return;
				dialog.dismiss();
				if (response.success) {
					for (Pago pago:data) {
						// Pago.parse leaves a null slot for a payment it could not read.
						if (pago != null) _pagos.add(pago);
					}
					_adapter.notifyDataSetChanged();
				}
				else {
					// On failure the server message is shown and the list stays as it was, which
					// is empty after a reset.
					Validator.promptError(response.message, PagosActivity.this, false);
				}
			}
		});
	}

}
