// Stand-in for the activation client's ActivationType (com.nordedex.activation): identifies one kind of
// FlexNet activation by its server key, feature name and cache key.
package com.nordedex.activation;

public class ActivationType {
    public final String serverKey;
    public final String featureName;
    public final String cacheKey;

    protected ActivationType(String serverKey, String featureName, String cacheKey) {
        this.serverKey = serverKey;
        this.featureName = featureName;
        this.cacheKey = cacheKey;
    }

    @Override
    public String toString() {
        return featureName;
    }
}
