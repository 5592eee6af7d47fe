/*
 * Walks an array of rides forward one at a time: the index starts before the first element,
 * getNext advances it and returns that ride, and it yields null once past the end.
 */
package co.zalratia.mirutadriver.Behavior;

import co.zalratia.mirutalibrary.Models.Carrera;

public class CarreraEnumerator {

    private Carrera[] _carreras;
    private int _index;

    public CarreraEnumerator(Carrera[] carreras) {
        _carreras = carreras;
        _index = -1;
    }

    public Carrera getNext() {
        _index++;
        return getCurrent();
    }

    public Carrera getCurrent() {
        return _index < _carreras.length ? _carreras[_index] : null;
    }

}
