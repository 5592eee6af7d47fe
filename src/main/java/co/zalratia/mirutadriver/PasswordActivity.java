/*
 * Changes the user's password: onPwd validates the three fields, checks that the new password and
 * its repetition match, then sends the current and new password to the server and shows the
 * outcome in a dialog.
 */
package co.zalratia.mirutadriver;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Usuario;

public class PasswordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_password, menu);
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
	
	public void onPwd(View sender) {
		final Validator validator = new Validator();
		// After validation, data holds the field values in the order given: current password at 0,
		// new at 1 and repetition at 2.
		if (!validator.validate(findViewById(R.id.txtCurrent), "Contraseña actual", findViewById(R.id.txtNew), "Contraseña nueva", findViewById(R.id.txtRepetir), "Repetir contraseña")) {
			validator.promptError(this);
		}
		else if (!((String)validator.data[1]).equals(validator.data[2])) {
			Validator.promptError("Las contraseñas no coinciden", this, false);
		}
		else {
			// Only the current and new passwords are sent, since the repetition has already been
			// checked locally.
			Usuario.cambioPassword((String)validator.data[0], (String)validator.data[1], new ICallback() {
				@Override
				public void onFinish(ServerResponse response) {
					if (response.success) {
						Validator.prompt("Confirmado", "Su contraseña ha cambiado", PasswordActivity.this, true);
					}
					else {
						Validator.promptError(response.message, PasswordActivity.this, false);
					}
				}
			});
		}
	}

}
