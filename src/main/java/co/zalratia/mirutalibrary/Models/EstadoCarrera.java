/*
 * Lists the ride states with their integer codes and Spanish labels, and maps a code from the
 * server back to a state. The codes are not contiguous, so find scans every value and returns null
 * for a code that no state uses, such as 2.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

public enum EstadoCarrera implements IEnum
{
    EnEspera(0, "En espera - Buscando taxista"),
    Asignada(1,"Asignada a un taxista"),
    Finalizada(3,"Finalizada"),
    EnCurso(69,"En curso"),
    Rechazada(10,"Rechazada"),
    Recogiendo(85,"Recogiendo"),
    RechazadaFavorito(32,"Buscando taxista"),
    Documentacion(65,"Esperando documentación"),
    Cancelada(130, "Cancelada"),
    Abordando(341, "Abordando");
    
    private int _intValue;
    public int getIntValue()
    {
        return _intValue;
    }
    private String _stringValue;
    public String getStringValue()
    {
        return _stringValue;
    }
    /**
     * Gives the code as text; for example, EnCurso gives "69".
     */
    public String getSendValue()
    {
        return String.valueOf(_intValue);
    }
    private EstadoCarrera(int intvalue, String stringValue)
    {
        _intValue=intvalue;
        _stringValue=stringValue;
    }

    public static EstadoCarrera find(int intvalue)
    {
        for (EstadoCarrera item: EstadoCarrera.values()) {
            if(item._intValue==intvalue)
            {
                return item;
            }
        }
        return null;
    }
}
