package co.zalratia.mirutadriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;

/**
 * The driver's menu: payments, password change, the driver's own data and logout.
 */
public class MenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
	}

	public void onPagos(View view) {
		startActivity(new Intent(this, PagosActivity.class));
	}

	public void onPassword(View view) {
		startActivity(new Intent(this, PasswordActivity.class));
	}

	public void onDatos(View view) {
		// RegistroActivity opens in update mode for the logged user.
		startActivity(new Intent(this, RegistroActivity.class));
	}

	/**
	 * The driver goes Desconectado, the saved user is cleared and the login screen opens alone.
	 */
	public void onCerrarSesion(View view) {
		Ubicacion ubicacion = new Ubicacion();
		ubicacion.latitud = gpsListener.latitude;
		ubicacion.longitud = gpsListener.longitude;
		ubicacion.direccion = "";
		Usuario.reportarEstado(ubicacion, EstadoTaxista.Desconectado, new ICallback() {
			@Override
			public void onFinish(ServerResponse response) {
				MiRutaApplication.estadoTaxista(EstadoTaxista.Desconectado);
				MiRutaApplication.loggedUser(null);
				Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}
}
