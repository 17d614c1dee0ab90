package com.valrenex.gps.banner.model;

public class AdBanner {

    public String bannerURL;
    public String linkURL;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof AdBanner) {
            try {
                AdBanner that = (AdBanner) obj;
                // A null field on either side makes this throw, which the catch turns into false,
                // so two banners with null fields are never equal.
                result = this.bannerURL.equals(that.bannerURL)
                        && this.linkURL.equals(that.linkURL);
            } catch (Exception e) {
                // An exception is possible if a field is null
                // The 'result' is already false, so just ignore this error
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Null fields become the text "null" here, so hashCode never throws even where equals
        // returns false.
        return (bannerURL + " " + linkURL).hashCode();
    }
}
