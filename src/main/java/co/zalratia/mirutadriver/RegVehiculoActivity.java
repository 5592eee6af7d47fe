/*
 * Collects a vehicle's details and an optional photo, validates them, and registers the vehicle
 * before opening the map screen. onFoto starts either the camera (request 1) or the gallery picker
 * (request 2), and onActivityResult stores the resulting file path in _imagePath, which onRegistro
 * reads later. onRegistro validates nine fields. If a photo path is set, it uploads the photo
 * first and passes the returned guid and name on; otherwise it passes nulls. completeRegistro maps
 * the validated values by position into Vehiculo.registro and uses the spinner position to index
 * _tipoV.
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
import android.widget.ImageView;
import android.widget.Spinner;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.EnumAdapter;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.Models.FileUpload;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.TipoVehiculo;
import co.zalratia.mirutalibrary.Models.Vehiculo;

import java.io.File;

public class RegVehiculoActivity extends BaseActivity
{
	private Spinner spTipoV;
	private ImageView imgFoto;
	
	/**
	 * Kept so that completeRegistro can turn a spinner position straight into an enum constant,
	 * because the adapter is built from this same array.
	 */
	private TipoVehiculo[] _tipoV;
	/**
	 * Set just before the camera starts, and copied into _imagePath only when request 1 comes back
	 * with RESULT_OK.
	 */
	private String _tmpPath;
	/**
	 * Stays null until a photo is chosen, and onRegistro uploads a photo only when this is
	 * non-null.
	 */
	private String _imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_vehiculo);
		
		spTipoV = (Spinner)findViewById(R.id.spTipoV);
		imgFoto = (ImageView)findViewById(R.id.imgFoto);
		
		setDateWatcher(R.id.txtTOperacion);
		setDateWatcher(R.id.txtSoat);
		setDateWatcher(R.id.txtSContractual);
		setDateWatcher(R.id.txtSExtracontractual);
		// Must run after spTipoV is looked up, because it sets the adapter on that spinner.
		fillTipoV();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_reg_vehiculo, menu);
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
		// Request 1 is the camera started in onFoto, which writes to the file at _tmpPath, so the
		// path is already known and is not read from data.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			_imagePath = _tmpPath;
		}
		// Request 2 is the gallery pick, whose returned content URI is resolved to a file path
		// through getPath.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
            Uri selectedImageUri = data.getData();
            _imagePath = getPath(selectedImageUri);
		}
		// Runs for any result, so a cancelled request leaves the earlier _imagePath unchanged and
		// redraws that earlier preview.
		if(_imagePath != null)
		{
			imgFoto.setImageBitmap(getScaledBitmap(_imagePath, 100, 100));
		}
	}

	private void fillTipoV()
	{
		_tipoV = TipoVehiculo.values();
		spTipoV.setAdapter(new EnumAdapter(this, _tipoV));
	}
	
    /**
     * Queries the content provider for the MediaStore DATA column of the URI, moves to the first
     * row and returns that column's string; managedQuery ties the cursor to this activity's
     * lifecycle.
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
		// The position in this array drives onClick: 0 opens the camera, 1 opens the gallery, and
		// any other index just dismisses the dialog.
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
					// The fixed name in the external storage root means each camera capture
					// overwrites the previous temp.jpg.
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
		// completeRegistro reads validator.data by index in the order these fields are listed,
		// from Placa at 0 to Número de personas at 8, so any reordering here must be matched
		// there.
		if (!validator.validate(
				findViewById(R.id.txtPlaca), "Placa", 
				findViewById(R.id.txtMarca), "Marca",
				findViewById(R.id.txtModelo), "Modelo", 
				findViewById(R.id.txtTPropiedad), "Tarjeta de propiedad",
				findViewById(R.id.txtTOperacion), "Tarjeta de operación",
				findViewById(R.id.txtSoat), "SOAT",
				findViewById(R.id.txtSContractual), "Seguro contractual", 
				findViewById(R.id.txtSExtracontractual), "Seguro extra-contractual", 
				findViewById(R.id.txtPersonas), "Número de personas" 
		))
		{		
			validator.promptError(this);
		}
		else
		{
			// The upload comes first so that its guid and name can go into the registration call.
			if(_imagePath != null)
			{
				final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Enviando fotografía...", true);
				FileUpload.UploadPhoto(_imagePath, new IDataCallback<FileUpload>()
				{
					@Override
					public void onFinish(ServerResponse response, FileUpload data)
					{
						dialog.dismiss();
						// A null result means the upload failed, so its message is shown and no
						// registration is attempted.
						if(data == null)
						{
							Validator.promptError(response.message, RegVehiculoActivity.this, false);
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
	
	/**
	 * Each of the four date-watched fields, data[4] to data[7], is followed by a null argument.
	 * For example, data[5] (SOAT) becomes the seventh argument and the eighth is null.
	 */
	private void completeRegistro(Object[] data, String guid, String name)
	{
		// The spinner position indexes _tipoV directly because the adapter shows that same array
		// in the same order.
		TipoVehiculo tipoV = _tipoV[spTipoV.getSelectedItemPosition()];
		final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Registrando vehículo...", true);
		Vehiculo.registro(
				(String)data[0], 
				(String)data[1], 
				(String)data[2], 
				(String)data[3], 
				(String)data[4], 
				null, 
				(String)data[5], 
				null, 
				(String)data[6], 
				null, 
				(String)data[7], 
				null, 
				tipoV, 
				(String)data[8],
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
	    				Validator.promptError(response.message, RegVehiculoActivity.this, false);
	    			}
	    			else
	    			{
						Intent intent = new Intent(RegVehiculoActivity.this, MapaActivity.class);
						// With CLEAR_TOP, if a MapaActivity is already in the task, the activities
						// above it, this one included, are finished instead of stacking a new
						// copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
	    			}
	    		}
	    	});
	}
}
