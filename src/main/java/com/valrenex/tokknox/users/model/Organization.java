/*
 * Holds an organization record and its nested detail types: parent and child references,
 * administrators, per-organization group ids in Data, and extras such as addresses, bookmarks, a
 * dashboard, wallpapers, an event and chapter profiles. The outer class has no setters and is read
 * through getters that turn absent values into defaults: a fixed org type, empty lists, and the
 * epoch for missing timestamps. Most nested types are inner (non-static) classes, so each instance
 * belongs to an enclosing Organization; only Dashboard, WallpaperConfig, ChapterProfile and
 * OfficerInfo are static.
 */
package com.valrenex.tokknox.users.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class Organization {

    /**
     * Returned by getOrgType only when orgData is null.
     */
    private static final String DEFAULT_ORG_TYPE = "soccer";

    private String orgId;
    private String name;
    private String displayName;
    private String description;
    private OrgInfo parent;
    private List<OrgInfo> child;
    private List<AdminInfo> admin;
    private String theme;
    private Data orgData;
    private Extras orgExtras;
    private int unreadCount;

    /**
     * Kept as the raw string; getLastModified parses it on each call and getLastModifiedString
     * returns it unchanged.
     */
    private String lastModified;

    public String getId() {
        return orgId;
    }

    public String getOrgType() {
        // The fallback applies only when orgData itself is null; a Data whose sportsType is null
        // yields null, not the default.
        return orgData != null ? orgData.sportsType : DEFAULT_ORG_TYPE;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public OrgInfo getParent() {
        return parent;
    }

    public List<OrgInfo> getChildren() {
        // Unlike getAdministrators, this may return null when no children were set.
        return child;
    }

    @NonNull
    public List<AdminInfo> getAdministrators() {
        // Collections.emptyList is immutable, so callers must not add to the returned list when no
        // administrators were set.
        return admin != null ? admin : Collections.emptyList();
    }

    public String getTheme() {
        return theme;
    }

    public Data getData() {
        return orgData;
    }

    public Extras getExtras() {
        return orgExtras;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public DateTime getLastModified() {
        // A null string gives the epoch, new DateTime(0); a string DateTime.parse cannot read
        // throws here, unlike the EventType getters, which catch parse failures.
        return lastModified != null ? DateTime.parse(lastModified) : new DateTime(0);
    }

    public String getLastModifiedString() { return lastModified; }

    public class OrgInfo {
        public String id;
        public String name;
    }

    public class AdminInfo {
        public String id;
        public String email;
    }

    public class Extras {
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String zip;
        public String timeZone;
        public List<RoleLabel> roleLabels;
        public Bookmarks bookmarks;
        public CalendarData calendar;
        public Dashboard dashboard;
        public EventType event;
        public UrlInfo curriculum;
        public UrlInfo store;
        public UrlInfo news;
        public ChapterProfile chapterProfile;
        public ChapterProfile nationalProfile;
        public String bannerConf;
        public WallpaperConfig wallpapers;
        public boolean tournament;
    }

    public static class Dashboard {
        private int version;
        private List<Module> modules;

        /**
         * Leaves modules null; getModules covers that case.
         */
        public Dashboard() {
            version = 1;
        }

        public Dashboard(int version, List<Module> modules) {
            // Versions below 1 are rejected, so new Dashboard(0, list) throws
            // IllegalArgumentException.
            if (version < 1) {
                throw new IllegalArgumentException("Version must be positive");
            }

            this.version = version;
            // Null or empty input gives a fresh empty list; otherwise the input is copied, so
            // later changes to the caller's list do not reach the dashboard.
            if (modules == null || modules.size() <= 0) {
                this.modules = new ArrayList<>(0);
            } else {
                this.modules = new ArrayList<>(modules);
            }
        }

        public int getVersion() {
            return version;
        }

        public List<Module> getModules() {
            // When modules is null a new empty list is returned on each call, so anything added to
            // it is not kept.
            return modules != null ? modules : new ArrayList<Module>(0);
        }
    }

    /**
     * Parcelable so a wallpaper configuration can be written to and rebuilt from an Android
     * Parcel.
     */
    public static class WallpaperConfig implements Parcelable {
        private long rotateInterval;
        private List<String> imageUrls;

        public WallpaperConfig() { }

        /**
         * Reads in the order writeToParcel writes, the long first and then the string list;
         * changing one side requires the same change on the other.
         */
        private WallpaperConfig(Parcel in) {
            rotateInterval = in.readLong();
            imageUrls = in.createStringArrayList();
        }

        public long getRotationIntervalMs() {
            return rotateInterval;
        }

        public void setRotateInterval(long rotateInterval) {
            this.rotateInterval = rotateInterval;
        }

        public List<String> getImageUrls() {
            // The null case returns an immutable empty list.
            return imageUrls != null ? imageUrls : Collections.<String>emptyList();
        }

        public void setImageUrls(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(rotateInterval);
            dest.writeStringList(imageUrls);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WallpaperConfig)) return false;

            WallpaperConfig lhs = (WallpaperConfig) o;
            // Compares the raw imageUrls field, so a null list and an empty list are not equal
            // even though getImageUrls returns an empty list for both.
            return (rotateInterval == lhs.rotateInterval)
                    && (imageUrls == null
                        ? lhs.imageUrls == null : imageUrls.equals(lhs.imageUrls));
        }

        @Override
        public int hashCode() {
            // Folds the long into an int by XORing its high and low halves, then adds 1333. For
            // example, rotateInterval 5000 gives 5000 + 1333 = 6333, and with a null list the
            // result is 31 * 6333 = 196323.
            int result = (int)(rotateInterval ^ (rotateInterval >>> 32)) + 1333;
            result = 31 * result + (imageUrls != null ? imageUrls.hashCode() : 0);
            return result;
        }

        /**
         * The creator Android uses to rebuild instances from a Parcel through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<WallpaperConfig> CREATOR
                = new Parcelable.Creator<WallpaperConfig>() {
            public WallpaperConfig createFromParcel(Parcel in) {
                return new WallpaperConfig(in);
            }

            public WallpaperConfig[] newArray(int size) {
                return new WallpaperConfig[size];
            }
        };
    }

    /**
     * Session keeps a reference to an instance of this type and reads alertGroupId, videoGroupId
     * and documentGroupId from it; sportsType feeds getOrgType.
     */
    public class Data {
        public String documentGroupId;
        public String videoGroupId;
        public String teamCalendarId;
        public String templateTS;
        public String playerTemplateTS;
        public String teamGroupId;
        public String playersGroupId;
        public String familyGroupId;
        public String staffFamilyGroupId;
        public String staffPlayersGroupId;
        public String alertGroupId;
        public String sportsType;
    }

    public class Bookmarks {
        public String title;
        public String homeURLString;
        public List<BookmarkUrlInfo> bookmarks;
    }

    public class BookmarkUrlInfo {
        public String title;
        public String urlString;
    }

    public class UrlInfo {
        public String title;
        public String homeURLString;
    }

    public class CalendarData {
        public List<LayoutSection> detailEventView;
    }

    public class EventType {
        public String name;
        public String categoryName;
        public List<LocalizedText> localizedNames;
        public List<LocalizedText> guestMessage;

        private String startDate;
        /**
         * Transient parse cache for startDate; it is filled on the first getStartTime call.
         */
        private transient DateTime start;

        private String endDate;
        private transient DateTime end;

        public DateTime getStartTime() {
            // Parses once and caches the result, so a blank or unreadable startDate yields the
            // cached epoch and is not parsed again on later calls.
            if (start == null) {
                if (StringUtils.isNotBlank(startDate)) {
                    try {
                        start = DateTime.parse(startDate);
                    } catch (Exception ex) {
                        // The parse failure is printed and swallowed, leaving start null so the
                        // check below substitutes the epoch.
                        ex.printStackTrace();
                    }
                }
                if (start == null) {
                    start = new DateTime(0);
                }
            }
            return start;
        }

        public DateTime getEndTime() {
            // Same lazy, cached parse as getStartTime, with the epoch as fallback for a blank or
            // unreadable endDate.
            if (end == null) {
                if (StringUtils.isNotBlank(endDate)) {
                    try {
                        end = DateTime.parse(endDate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (end == null) {
                    end = new DateTime(0);
                }
            }
            return end;
        }
    }

    public class LayoutSection {
        public String header;
        public List<Row> rows;

        public class Row {
            public String title;
            public String action;
        }
    }

    /**
     * Read-only chapter details; getChapterName returns the name field, and getOfficers never
     * returns null.
     */
    public static class ChapterProfile {
        private String name;
        private boolean active;
        private String district;
        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zip;
        private String phoneNumber;

        private String description;
        private String schoolName;

        private String facebook;
        private String twitter;
        private String instagram;
        private String linkedIn;

        private String website;
        private String photo;

        private String presidentName;
        private String presidentEmail;

        private String vicePresidentName;
        private String vicePresidentEmail;

        private String correspondingSecretaryName;
        private String correspondingSecretaryEmail;

        private String advisorName;
        private String advisorEmail;

        private List<OfficerInfo> officers;

        public String getChapterName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public String getDistrict() {
            return district;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getDescription() {
            return description;
        }

        public String getFacebook() {
            return facebook;
        }

        public String getInstagram() {
            return instagram;
        }

        public String getLinkedIn() {
            return linkedIn;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public String getTwitter() {
            return twitter;
        }

        public String getWebsiteUrl() {
            return website;
        }

        public String getPhotoFileName() {
            return photo;
        }

        public String getPresidentEmail() {
            return presidentEmail;
        }

        public String getPresidentName() {
            return presidentName;
        }

        public String getVicePresidentEmail() {
            return vicePresidentEmail;
        }

        public String getVicePresidentName() {
            return vicePresidentName;
        }

        public String getCorrespondingSecretaryEmail() {
            return correspondingSecretaryEmail;
        }

        public String getCorrespondingSecretaryName() {
            return correspondingSecretaryName;
        }

        public String getAdvisorEmail() {
            return advisorEmail;
        }

        public String getAdvisorName() {
            return advisorName;
        }

        public List<OfficerInfo> getOfficers() {
            // The null case returns an immutable empty list.
            return (officers != null) ? officers : Collections.<OfficerInfo>emptyList();
        }
    }

    public static class OfficerInfo {
        public String title;
        public String name;
        public String email;
        public String phone;
    }

}
