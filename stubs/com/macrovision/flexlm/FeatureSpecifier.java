// Stand-in for the FlexNet Publisher Java client's FeatureSpecifier (com.macrovision.flexlm): names a feature
// (and version) to check out.
package com.macrovision.flexlm;

public final class FeatureSpecifier {
    private final String name;
    private final String version;

    public FeatureSpecifier(Feature feature) {
        this(null, feature.getVersion());
    }

    public FeatureSpecifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
