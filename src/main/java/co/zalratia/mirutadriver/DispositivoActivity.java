/*
 * Moves the driver's account to this device after checking an e-mail and a password. onDispositivo
 * validates the form, shows a blocking progress dialog while Usuario.cambioDispositivo runs, and
 * reports the server's answer.
 */
package co.zalratia.mirutadriver;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Usuario;

public class DispositivoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dispositivo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dispositivo, menu);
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

	public void onDispositivo(View view){

		final Validator validator = new Validator();
		// validate takes field and label pairs, and the casts below read validator.data in that
		// same order: data[0] is the e-mail and data[1] is the password.
		if(!validator.validate(findViewById(R.id.txtEmail), "E-mail", findViewById(R.id.txtPwd), "Contraseña")){
			// This reports the failure recorded by this validator instance.
			validator.promptError(this);
		}else{

			final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Enviando la información...", true);

			Usuario.cambioDispositivo((String) validator.data[0], (String) validator.data[1], new ICallback() {

				public void onFinish(ServerResponse response){

					dialog.dismiss();

					if(response.success){
						// On success the last argument is true, where error prompts pass false,
						// and the message asks the user to sign in again.
						Validator.promptError("Su dispositivo ha sido cambiado exitosamente. Inicie sesión nuevamente.", DispositivoActivity.this, true);
					}else{
						Validator.promptError(response.message, DispositivoActivity.this, false);
					}

				}

			});

		}

	}

}
