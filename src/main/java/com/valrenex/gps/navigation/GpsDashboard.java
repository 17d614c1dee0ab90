/*
 * Builds the app's default dashboard: nine modules, each with an ID, a menu icon and display
 * names, listed in a fixed order and wrapped with VERSION. Every module gets an en_US name from a
 * hard-coded literal. When the default locale is not exactly Locale.US, each also gets a second
 * name keyed by the current locale string and read from string resources, so the Context is used
 * only for those lookups. A new dashboard and module list are built on each call.
 */
package com.valrenex.gps.navigation;

import android.content.Context;

import com.valrenex.gps.R;
import com.valrenex.tokknox.users.model.ImageFile;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsDashboard {
  /**
   * Passed to the Dashboard constructor as its version number.
   */
  private static final int VERSION = 1;


  public static Organization.Dashboard getDefault(Context context) {
    Locale curLocale = Locale.getDefault();
    // Locale.equals compares language, country and variant, so "en" alone or en_GB is not a match
    // and gets a second, resource-based name. Example: with default locale fr_FR the Messages
    // module ends up with names keyed "en_US" and "fr_FR".
    boolean isEnUS = curLocale.equals(Locale.US);
    // Locale.toString yields the "language_COUNTRY" form, e.g. "en_US", used as the key for the
    // literal names.
    String enUS = Locale.US.toString();
    String curLocaleStr = curLocale.toString();

    Module messages = new Module("com.valrenex.gps.messages");
    messages.setIcon(new ImageFile(R.drawable.ic_menu_messages));
    messages.addName(new LocalizedText(enUS, "Messages"));
    if (!isEnUS) {
      messages.addName(
          new LocalizedText(curLocaleStr, context.getString(R.string.module_messages_name)));
    }

    Module contacts = new Module("com.valrenex.gps.contacts");
    contacts.setIcon(new ImageFile(R.drawable.ic_menu_contacts));
    contacts.addName(new LocalizedText(enUS, "Contacts"));
    if (!isEnUS) {
      contacts.addName(
          new LocalizedText(curLocaleStr, context.getString(R.string.module_contacts_name)));
    }

    Module alerts = new Module("com.valrenex.gps.alerts");
    alerts.setIcon(new ImageFile(R.drawable.ic_menu_alerts));
    alerts.addName(new LocalizedText(enUS, "Alerts"));
    if (!isEnUS) {
      alerts.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_alerts_name)));
    }

    Module gallery = new Module("com.valrenex.gps.gallery");
    gallery.setIcon(new ImageFile(R.drawable.ic_menu_gallery));
    gallery.addName(new LocalizedText(enUS, "Gallery"));
    if (!isEnUS) {
      gallery.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_gallery_name)));
    }

    Module calendar = new Module("com.valrenex.gps.calendar");
    calendar.setIcon(new ImageFile(R.drawable.ic_menu_calendar));
    calendar.addName(new LocalizedText(enUS, "Calendar"));
    if (!isEnUS) {
      calendar.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_calendar_name)));
    }

    Module news = new Module("com.valrenex.gps.news");
    news.setIcon(new ImageFile(R.drawable.ic_menu_news));
    news.addName(new LocalizedText(enUS, "News"));
    if (!isEnUS) {
      news.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_news_name)));
    }

    Module curriculum = new Module("com.valrenex.gps.curriculum");
    curriculum.setIcon(new ImageFile(R.drawable.ic_menu_curriculum));
    curriculum.addName(new LocalizedText(enUS, "Curriculum"));
    if (!isEnUS) {
      curriculum.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_curriculum_name)));
    }

    Module settings = new Module("com.valrenex.gps.settings");
    settings.setIcon(new ImageFile(R.drawable.ic_menu_settings));
    settings.addName(new LocalizedText(enUS, "Settings"));
    if (!isEnUS) {
      settings.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_settings_name)));
    }

    Module store = new Module("com.valrenex.gps.store");
    store.setIcon(new ImageFile(R.drawable.ic_menu_store));
    store.addName(new LocalizedText(enUS, "Store"));
    if (!isEnUS) {
      store.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_store_name)));
    }

    // Capacity matches the nine modules added below; the list keeps this order.
    List<Module> modules = new ArrayList<>(9);
    modules.add(messages);
    modules.add(contacts);
    modules.add(alerts);
    modules.add(gallery);
    modules.add(calendar);
    modules.add(news);
    modules.add(curriculum);
    modules.add(settings);
    modules.add(store);

    return new Organization.Dashboard(VERSION, modules);
  }

}
