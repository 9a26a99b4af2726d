package com.nordedex.iseek.license;

import java.util.Date;

/**
 * The licence in use: what it says ({@link LicenseInformation}), how it was obtained ({@link LicensingMethod})
 * and its state (active, expired, switched off). The program keeps one shared context; other contexts are
 * made while loading and copied into it through its store ({@link #getLicenseStore()}).
 */
public final class LicenseContext {
    private final LicenseSource2 store;
    private final Date startDate = getCurrentDate();
    private volatile LicenseInformation information;
    private volatile LicensingMethod licensingMethod = LicensingMethod.Geneious;
    private volatile LicenseStatus status;
    private volatile boolean userDeactivated;
    private volatile boolean forcedDeactivated;

    public LicenseContext(LicenseSource2 store, LicenseInformation information) {
        if (information == null) {
            throw new IllegalArgumentException("information must not be null");
        }
        this.store = store;
        this.information = information;
        store.setOwner(this);
        this.status = computeStatus();
    }

    /**
     * @return the restricted licence used when there is no licence: no key, restricted features
     */
    public static LicenseContext createDefault() {
        return new LicenseContext(new LicenseSource2(), new FreeLicense(null));
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * The object that guards this licence: its store, which is also what the licensing-method switches lock.
     */
    public Object getLock() {
        return store;
    }

    public LicenseSource2 getLicenseStore() {
        return store;
    }

    public LicenseInformation getLicenseInformation() {
        return information;
    }

    public LicenseInformation getLicenseInfo() {
        return information;
    }

    public LicenseInformation getLicense() {
        return information;
    }

    /** @return when this licence began to be used in this run */
    public Date getStartDate() {
        return new Date(startDate.getTime());
    }

    public int getTotalAllowedUsers() {
        return information.getNumberOfPermittedConcurrentUsers();
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    /**
     * Sets how the licence was obtained. When this is the program's shared licence and the method changes, the
     * licence checks for the new method are put in place.
     */
    public void setLicensingMethod(LicensingMethod method) {
        LicensingMethod old = licensingMethod;
        licensingMethod = method;
        if (old != method && this == GeneiousLicenseImplementation.license) {
            GeneiousLicenseImplementation.installLicense(method, this);
        }
    }

    private LicenseStatus computeStatus() {
        LicenseInformation info = information;
        if (!info.hasKey() || info.getLicenseType() == FreeLicenseType.FREE) {
            return LicenseStatus.NoLicense;
        }
        Date now = getCurrentDate();
        if (info.isExpiredAt(now) || info.isNotUsableYetAt(now) || isUnavailableBecauseOfUltraVersion()) {
            return LicenseStatus.Expired;
        }
        if (forcedDeactivated) {
            return LicenseStatus.ForcedDeactivated;
        }
        if (userDeactivated) {
            return LicenseStatus.UserDeactivated;
        }
        return LicenseStatus.Active;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public LicenseStatus getProStatus() {
        return status;
    }

    /**
     * Works the state out again (for example after the expiry date passed).
     * @return true if the state changed
     */
    public boolean updateState() {
        synchronized (store) {
            LicenseStatus newStatus = computeStatus();
            boolean changed = newStatus != status;
            status = newStatus;
            return changed;
        }
    }

    public void reloadState() {
        updateState();
    }

    /** @return true when the state has changed since it was last worked out */
    public boolean isStale() {
        return updateState();
    }

    /** @return whether the licence can be used: it has a key, and is neither expired nor not yet usable */
    public boolean isValid() {
        LicenseStatus s = computeStatus();
        return s != LicenseStatus.NoLicense && s != LicenseStatus.Expired;
    }

    public boolean isProVersion() {
        return status == LicenseStatus.Active;
    }

    public boolean isPurchased() {
        return information.isPurchased();
    }

    public boolean isUnavailableBecauseOfUltraVersion() {
        return information.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true) != null;
    }

    /** Switches the licence off because it breaks a rule of its use (for example too many concurrent users). */
    public void restrictLicense() {
        synchronized (store) {
            forcedDeactivated = true;
            status = computeStatus();
        }
    }

    /**
     * Switches the licence on or off at the user's request.
     * @return true if the state changed
     */
    public boolean setActive(boolean active) {
        synchronized (store) {
            userDeactivated = !active;
            return updateState();
        }
    }

    /**
     * Puts this licence to use: the checks for its method, and the user is told when a licence that was
     * found cannot be used (expired or not usable yet).
     */
    public void install() {
        if (this == GeneiousLicenseImplementation.license) {
            GeneiousLicenseImplementation.installLicense(licensingMethod, this);
        }
        if (information.hasKey() && status == LicenseStatus.Expired) {
            LicenseDialogs.handleLoadedLicense(this);
        }
    }

    /**
     * Reads the key (given in a licence file or by the user) and uses the licence it gives.
     * @param licensee the name the key is registered to
     * @throws InvalidLicenseException if the key gives no licence
     */
    public void setLicenseKey(String key, String licensee) throws InvalidLicenseException {
        LicenseInformation parsed = LicenseWithKey.parseLicense(key, licensee);
        synchronized (store) {
            information = parsed;
            forcedDeactivated = false;
            status = computeStatus();
        }
    }

    /**
     * Uses the key the user entered, and keeps it for later runs.
     * @throws InvalidLicenseException if the key gives no usable licence
     */
    public void applyKey(String key, String licensee) throws InvalidLicenseException {
        LicenseInformation parsed = LicenseWithKey.parseLicense(key, licensee);
        LicenseContext candidate = new LicenseContext(new LicenseSource2(), parsed);
        if (!candidate.isValid()) {
            throw new InvalidLicenseException("This license can't be used: " + LicenseDialogs.describeLicense(parsed, true, false));
        }
        store.store(candidate, true);
        setLicensingMethod(LicensingMethod.Geneious);
    }

    void copyFrom(LicenseContext other) {
        synchronized (store) {
            information = other.information;
            forcedDeactivated = other.forcedDeactivated;
            userDeactivated = other.userDeactivated;
            status = computeStatus();
        }
    }

    public String describe() {
        return LicenseDialogs.describeLicense(information, false, status != LicenseStatus.ForcedDeactivated && status != LicenseStatus.UserDeactivated);
    }

    public String getFrameTitle() {
        return describe();
    }

    /** Gives back a licence held from a licence server. */
    public void close() {
        LicenseInformation info = information;
        if (info instanceof FlexNetLicense && info.isUsingLicenseServer()) {
            ((FlexNetLicense) info).checkIn();
        }
    }

    /** Lets go of what this licence holds outside the program. */
    public void dispose() {
        if (licensingMethod == LicensingMethod.Sassafras) {
            KeyServerState.releaseLicense();
        }
    }
}
