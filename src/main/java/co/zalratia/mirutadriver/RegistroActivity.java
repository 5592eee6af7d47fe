/*
 * Handles both new-driver sign-up and editing the logged-in user's profile, and onCreate picks the
 * mode by whether MiRutaApplication.loggedUser() returns a user. Photo selection works as on the
 * vehicle screen: onFoto starts the camera or gallery, and onActivityResult stores the chosen path
 * in _imagePath. onRegistro validates seven fields and uploads the photo first when one is set.
 * completeRegistro then either calls Usuario.actualizarDatos and rewrites the stored user through
 * saveUser, or calls Usuario.registrar, stores the returned user as logged in and moves on to
 * vehicle registration.
 */
package co.zalratia.mirutadriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.EnumAdapter;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.AccountType;
import co.zalratia.mirutalibrary.Models.FileUpload;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.TipoDoc;
import co.zalratia.mirutalibrary.Models.Usuario;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class RegistroActivity extends BaseActivity
{
	/**
	 * Set only in onCreate when a logged-in user exists, and it decides which branch
	 * completeRegistro takes.
	 */
	private boolean _isUpdate = false;
	
	private EditText txtNombres;
	private EditText txtApellidos;
	private EditText txtDocumento;
	private EditText txtEmail;
	private EditText txtTelefono;
	private EditText txtPwd;
	private EditText txtLicencia;
	private Spinner spTipoDoc;
	private ImageView imgFoto;
	
	/**
	 * Kept so that completeRegistro can map a spinner position to a TipoDoc, because the adapter
	 * is built from this array.
	 */
	private TipoDoc[] _tipoDocs;
	private String _tmpPath;
	private String _imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);
		
		txtNombres = (EditText)findViewById(R.id.txtNombres);
		txtApellidos = (EditText)findViewById(R.id.txtApellidos);
		txtDocumento = (EditText)findViewById(R.id.txtDocumento);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtTelefono = (EditText)findViewById(R.id.txtTelefono);
		txtPwd = (EditText)findViewById(R.id.txtPwd);
		txtLicencia = (EditText)findViewById(R.id.txtLicencia);
		spTipoDoc = (Spinner)findViewById(R.id.spTipoDoc);
		imgFoto = (ImageView)findViewById(R.id.imgFoto);
		
		fillTipoDocs();

		// A non-null user switches the screen into update mode and prefills every field from that
		// user.
		Usuario user = MiRutaApplication.loggedUser();
		if(user != null)
		{
			_isUpdate = true;
			txtNombres.setText(user.firstName);
			txtApellidos.setText(user.lastName);
			txtDocumento.setText(user.documento);
			txtEmail.setText(user.email);
			txtTelefono.setText(user.phones);
			// The hidden password field still goes through validation in onRegistro, but the
			// update call never sends data[5], so this placeholder never reaches the server.
			txtPwd.setText("***********");
			txtLicencia.setText(user.licencia);
			// The adapter was built from TipoDoc.values(), so the position is the ordinal.
			if(user.tipoDoc != null) spTipoDoc.setSelection(user.tipoDoc.ordinal());
			txtPwd.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_registro, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the camera writing to _tmpPath, and request 2 is the gallery whose URI is
		// resolved through getPath.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			_imagePath = _tmpPath;
		}
		if(requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
            Uri selectedImageUri = data.getData();
            _imagePath = getPath(selectedImageUri);
		}
		// A cancelled request leaves any earlier _imagePath in place and redraws its preview.
		if(_imagePath != null)
		{
			imgFoto.setImageBitmap(getScaledBitmap(_imagePath, 100, 100));
		}
	}
	
	private void fillTipoDocs()
	{
		_tipoDocs = TipoDoc.values();
		spTipoDoc.setAdapter(new EnumAdapter(this, _tipoDocs));
	}
	
    /**
     * Reads the MediaStore DATA column from the first row of a cursor that managedQuery ties to
     * this activity's lifecycle.
     */
    public String getPath(Uri uri) 
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
	public void onFoto(View v)
	{
		CharSequence[] options = { "Cámara", "Biblioteca", "Cancelar" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Agrega tu foto");
		builder.setItems(options, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == 0)
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The fixed file name means a new capture overwrites the last temp.jpg.
					File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
					_tmpPath = file.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, 1);	
				}
				else if(which == 1)
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 2);	
				}
				else
				{
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	public void onRegistro(View v)
	{
		final Validator validator = new Validator();
		// validator.data follows this order, Nombres at 0 to Licencia at 6, and completeRegistro
		// reads the values by those indexes.
		if (!validator.validate(
				findViewById(R.id.txtNombres), "Nombres", 
				findViewById(R.id.txtApellidos), "Apellidos",
				findViewById(R.id.txtDocumento), "Número de documento", 
				findViewById(R.id.txtEmail), "E-mail",
				findViewById(R.id.txtTelefono), "Teléfono", 
				findViewById(R.id.txtPwd), "Contraseña", 
				findViewById(R.id.txtLicencia), "Licencia de conducción"
		))
		{		
			validator.promptError(this);
		}
		else
		{
			// Uploading first supplies the guid and name that both the update and the sign-up
			// calls take.
			if(_imagePath != null)
			{
				final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Enviando fotografía...", true);
				FileUpload.UploadPhoto(_imagePath, new IDataCallback<FileUpload>()
				{
					@Override
					public void onFinish(ServerResponse response, FileUpload data)
					{
						dialog.dismiss();
						// A null upload result stops the flow with the server message, and no user
						// call is made.
						if(data == null)
						{
							Validator.promptError(response.message, RegistroActivity.this, false);
						}
						else
						{
							completeRegistro(validator.data, data.guid, data.name);
						}
					}
				});
			}
			else
			{
				completeRegistro(validator.data, null, null);
			}
		}
	}
	
	private void completeRegistro(Object[] data, String guid, String name)
	{
		// The spinner position indexes _tipoDocs directly because the adapter was built from that
		// array.
		TipoDoc tipo = _tipoDocs[spTipoDoc.getSelectedItemPosition()];
		final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Registrando usuario...", true);
		// Update mode sends data[0], [1], [2], [4] and [6], leaving out the e-mail at 3 and the
		// password at 5, while sign-up sends all seven values.
		if(_isUpdate)
		{
			Usuario.actualizarDatos(
					(String)data[0], 
					(String)data[1], 
					tipo, 
					(String)data[2], 
					(String)data[4],
					(String)data[6],
					guid,
					name,
					new ICallback() 
		    	{
		    		@Override
		    		public void onFinish(ServerResponse response)
		    		{
		    			dialog.dismiss();
		    			if(!response.success)
		    			{
		    				Validator.promptError(response.message, RegistroActivity.this, false);
		    			}
		    			else
		    			{
		    				// Runs only after the server reports success, so the locally stored
		    				// user changes only once the update has been accepted.
		    				saveUser(data, tipo, guid, name);
		    				Validator.prompt("Datos actualizados", "Se actualizaron los datos correctamente.", RegistroActivity.this, true);
		    			}
		    		}
		    	});
		}
		else
		{
			// Sign-up always registers the account as AccountType.Driver.
			Usuario.registrar(
					AccountType.Driver, 
					(String)data[0], 
					(String)data[1], 
					tipo, 
					(String)data[2], 
					(String)data[3], 
					(String)data[4], 
					(String)data[5], 
					(String)data[6],
					guid,
					name,
					new IDataCallback<Usuario>() 
			    	{
			    		@Override
			    		public void onFinish(ServerResponse response, Usuario data)
			    		{
			    			dialog.dismiss();
			    			if(!response.success)
			    			{
			    				Validator.promptError(response.message, RegistroActivity.this, false);
			    			}
			    			else
			    			{
			    				// Storing the returned user before leaving means a later visit to
			    				// this screen opens in update mode.
			    				MiRutaApplication.loggedUser(data);
								Intent intent = new Intent(RegistroActivity.this, RegVehiculoActivity.class);
								// CLEAR_TOP makes an existing RegVehiculoActivity in the task come
								// forward with the activities above it finished, instead of
								// stacking a new one.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
			    			}
			    		}
			    	});
		}
	}

	/**
	 * The saved user takes the values that actualizarDatos sent; its token, guid and vehicle stay.
	 */
	private void saveUser(Object[] data, TipoDoc tipo, String guid, String name)
	{
		try
		{
			// Parses the current user's toString output as JSON, overwrites only the edited keys,
			// and rebuilds a Usuario from the result. tipoDoc is stored as tipo.getIntValue()
			// rather than as the enum ordinal.
			JSONObject json = new JSONObject(MiRutaApplication.loggedUser().toString());
			json.put("firstName", data[0]).put("lastName", data[1]).put("tipoDoc", tipo.getIntValue())
					.put("documento", data[2]).put("phones", data[4]).put("licencia", data[6]);
			// guid and name are non-null only when a photo was uploaded in this submission;
			// otherwise the existing fileId and filename keys keep their values.
			if(guid != null) json.put("fileId", guid);
			if(name != null) json.put("filename", name);
			MiRutaApplication.loggedUser(new Usuario(json));
		}
		catch(JSONException ex)
		{
		}
	}
}
