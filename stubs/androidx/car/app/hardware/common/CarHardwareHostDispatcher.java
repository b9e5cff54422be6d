// Stand-in for the car app library's projected-module dispatcher (that module is served by no
// registry here): b asks the car host for its hardware service.
package androidx.car.app.hardware.common;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.car.app.CarContext;
import androidx.car.app.ICarHost;

public final class CarHardwareHostDispatcher {
    public static IBinder b(ICarHost host) throws RemoteException {
        return host.getHost(CarContext.HARDWARE_SERVICE);
    }
}
