// Stand-in for the host platform: registration of the module with the accounting hub; records that it was registered.
package kd.epm.epbs.business.model.bizmodel.fah;

public class FahService {
    private static final FahService INSTANCE = new FahService();
    private boolean registered;

    public static FahService getInstance() {
        return INSTANCE;
    }

    public void registerVlaExternalSystem() {
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }
}
