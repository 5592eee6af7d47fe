/*
 * Shows a ride's origin, destination and client so the driver can accept it, on top of the map and
 * markers that MapBaseActivity sets up. The base onCreate parses the ride into _carrera before
 * fillData reads it. The client photo loads in the background. onAceptar sends the acceptance to
 * the server and, on success, opens the taximeter screen with the same ride.
 */
package co.zalratia.mirutadriver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Net.ImageDownloader;

public class DetalleActivity extends MapBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle);

		// This must follow super.onCreate, which fills _carrera from the "carrera" intent extra
		// that every field below reads.
		fillData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_detalle, menu);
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

	private void fillData() {

		((TextView)findViewById(R.id.txtOrigen)).setText(_carrera.origen.direccion);
		((TextView)findViewById(R.id.txtDestino)).setText(_carrera.destino.direccion);
		((TextView)findViewById(R.id.txtCliente)).setText(String.format("%s %s", _carrera.cliente.firstName, _carrera.cliente.lastName));

		ImageDownloader imageDownloader = new ImageDownloader(){
			@Override
			protected void onPostExecute(Bitmap bitmap){
				super.onPostExecute(bitmap);
				// A failed download yields null, which leaves the image view as the layout defined
				// it.
				if(bitmap != null) {
					ImageView imgFoto = (ImageView) findViewById(R.id.imgFoto);
					imgFoto.setImageBitmap(bitmap);
				}
			}
		};

		imageDownloader.execute(_carrera.cliente.imageUrl);
	}

	public void onAceptar(View view){
		final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Enviando la información...", true);

		Carrera.aceptar(_carrera.carreraId, new ICallback(){
			public void onFinish(ServerResponse response){

				// The dialog is dismissed before either outcome is handled, so it closes on
				// success and on failure alike.
				dialog.dismiss();

				if(response.success){
					Validator.promptError("La carrera se asigno correctamente.", DetalleActivity.this, false);
					// This marks the driver as busy with this ride. It then forwards the ride as
					// text under the "carrera" key, the same key that MapBaseActivity.onCreate
					// parses.
					MiRutaApplication.estadoTaxista(EstadoTaxista.EnCarrera);
					Intent intent = new Intent(DetalleActivity.this, TaximetroActivity.class);
					intent.putExtra("carrera", _carrera.toString());
					startActivity(intent);
				}else{
					Validator.promptError(response.message, DetalleActivity.this, false);
				}

			}
		});

	}

}
