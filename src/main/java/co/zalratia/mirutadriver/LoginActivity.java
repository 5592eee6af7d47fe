/*
 * Signs a driver in and links to the device change, password recovery and sign-up screens. onLogin
 * validates the e-mail and password, then calls Usuario.login behind a progress dialog. Only an
 * account whose type is Driver is stored as the logged user before the map screen opens. Server
 * errors and other account types are shown as messages.
 */
package co.zalratia.mirutadriver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.AccountType;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Usuario;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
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

	public void onLogin(View view){

		final Validator validator = new Validator();
		// This uses the same field and label pairs as the device form, so data[0] is the e-mail
		// and data[1] is the password.
		if(!validator.validate(findViewById(R.id.txtEmail), "E-mail", findViewById(R.id.txtPwd), "Contraseña")){
			validator.promptError(this);
		}else{

			final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Iniciando sesión...", true);
			Usuario.login((String) validator.data[0], (String) validator.data[1], new IDataCallback<Usuario>() {
				@Override
				public void onFinish(ServerResponse response, Usuario result) {

					dialog.dismiss();

					if(!response.success){
						Validator.promptError(response.message, LoginActivity.this, false);
					}else{
						// A valid login with a non-driver account is rejected here and never
						// stored.
						if(result.accountType != AccountType.Driver){
							Validator.promptError("El usuario no es tipo Driver. Inicie sesión con una cuenta de tipo Driver o regístrese.", LoginActivity.this, false);
						}else{
							// The user is saved on the application before the map screen starts.
							MiRutaApplication.loggedUser(result);
							Intent intent = new Intent(LoginActivity.this, MapaActivity.class);
							// If a MapaActivity is already in the task, CLEAR_TOP closes the
							// activities above it and delivers this intent to it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}

				}
			});
		}
	}

	/**
	 * Each handler below opens one screen on top of this one, with no extras.
	 */
	public void onDisposivito(View view){
		Intent intent = new Intent(LoginActivity.this, DispositivoActivity.class);
		startActivity(intent);
	}

	public void onForgot(View view){
		Intent intent = new Intent(LoginActivity.this, RecuperarActivity.class);
		startActivity(intent);
	}

	public void onRegistro(View view){
		Intent intent = new Intent(LoginActivity.this, RegistroActivity.class);
		startActivity(intent);
	}

}
