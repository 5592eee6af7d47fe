/*
 * Renders a list of Pago records as rows showing date, counterparty, route origin and destination,
 * and amount. The constructor reads the logged-in user once from MiRutaApplication, and getView
 * compares that user with each payment's client to decide whose name to show.
 */
package co.zalratia.mirutalibrary.Behavior;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.Pago;
import co.zalratia.mirutalibrary.Models.Usuario;
import co.zalratia.mirutalibrary.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PagoListAdapter  extends ArrayAdapter<Pago> {
    private final Context _context;
    private final ArrayList<Pago> _data;
    private Usuario _usuario;
    public PagoListAdapter(Context context, ArrayList<Pago> data) {
        super(context, R.layout.row_pago, data);
        this._context = context;
        this._data = data;
        // Read once here, so rows built later still compare against the user saved at construction
        // time.
        _usuario = MiRutaApplication.loggedUser();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_pago, parent, false);
        Pago pago = this._data.get(position);

        TextView txtFecha = (TextView) rowView.findViewById(R.id.txtFecha);
        TextView lblContraparte = (TextView) rowView.findViewById(R.id.lblContraparte);
        TextView txtContraparte = (TextView) rowView.findViewById(R.id.txtContraparte);
        TextView txtOrigen = (TextView) rowView.findViewById(R.id.txtOrigen);
        TextView txtDestino = (TextView) rowView.findViewById(R.id.txtDestino);
        TextView txtValor = (TextView) rowView.findViewById(R.id.txtValor);

        Usuario otro;
        // When the logged-in user is the payment's client, the other party is the driver, labelled
        // Taxista; in every other case it is the client.
        if (_usuario.userGuid.equals(pago.clienteGuid)){
            lblContraparte.setText("Taxista:");
            otro = pago.taxista;
        } else {
            lblContraparte.setText("Cliente:");
            otro = pago.cliente;
        }

        txtFecha.setText(pago.fechaStr);
        txtContraparte.setText(String.format("%s %s", otro.firstName, otro.lastName));
        txtOrigen.setText(pago.carrera.origen.direccion);
        txtDestino.setText(pago.carrera.destino.direccion);
        // Uses the device's default locale, so with a US locale a valor of 12500 shows as
        // $12,500.00.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        txtValor.setText(format.format(pago.valor));

        return rowView;
    }
}
