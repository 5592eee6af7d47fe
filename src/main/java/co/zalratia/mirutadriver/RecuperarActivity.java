/*
 * Asks the server to send a password-recovery email: onRecuperar validates the email field, shows
 * a progress dialog during the request and then shows either a confirmation or the server's error
 * message.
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

public class RecuperarActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recuperar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_recuperar, menu);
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
	
	public void onRecuperar(View sender){
		final Validator validator = new Validator();
		if (!validator.validate(findViewById(R.id.txtEmail), "E-mail")) {
			// With one field, data[0] holds the email once validation passes.
			validator.promptError(this);
		}
		else {
			final ProgressDialog dialog = ProgressDialog.show(RecuperarActivity.this, "Espere", "Enviando información...", true);
			Usuario.recuperarPwd((String)validator.data[0], new ICallback() {
				@Override
				public void onFinish(ServerResponse response) {
					// The dialog is closed before either result is shown, so it never stays over
					// the result.
					dialog.dismiss();
					if (response.success) {
						Validator.prompt("Alerta", "Se envió un correo electrónico con los datos para recuperar contraseña.", RecuperarActivity.this, true);
					}
					else {
						Validator.promptError(response.message, RecuperarActivity.this, false);
					}
				}
			});
		}
	}

}
