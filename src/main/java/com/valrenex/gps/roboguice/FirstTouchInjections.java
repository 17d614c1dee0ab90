/*
 * Assembles the app's dependency-injection wiring as one Guice module. configure first installs
 * four bootstrapper modules into the same binder, then maps each service, repository, API and
 * presenter interface to the concrete class built when that interface is injected. The user,
 * admin, organization, event, calendar, attachment, message and group interfaces resolve to
 * Spice-prefixed classes, and most presenters resolve to their Impl classes. None of these
 * bindings sets a scope, so whether two injections share an instance depends on each target class.
 */
package com.valrenex.gps.roboguice;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.valrenex.firsttouch.alerts.display.AlertViewPresenter;
import com.valrenex.firsttouch.alerts.display.AlertViewPresenterImpl;
import com.valrenex.firsttouch.calendar.interactor.CalendarRepository;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.interactor.PreferenceEventTitleSource;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.firsttouch.calendar.robospice.SpiceCalendarApi;
import com.valrenex.firsttouch.calendar.robospice.SpiceEventApi;
import com.valrenex.firsttouch.calendar.rsvp.RsvpPresenter;
import com.valrenex.firsttouch.calendar.rsvpreply.RsvpReplyPresenter;
import com.valrenex.firsttouch.calendar.rsvpreply.RsvpReplyPresenterImpl;
import com.valrenex.firsttouch.calendar.rsvpreply.RsvpReplySender;
import com.valrenex.firsttouch.contacts.group.list.GroupListPresenter;
import com.valrenex.firsttouch.contacts.group.list.GroupListPresenterImpl;
import com.valrenex.firsttouch.contacts.group.update.UpdateGroupPresenter;
import com.valrenex.firsttouch.contacts.group.update.UpdateGroupPresenterImpl;
import com.valrenex.firsttouch.contacts.groupinfo.GroupInfoPresenter;
import com.valrenex.firsttouch.contacts.groupinfo.GroupInfoPresenterImpl;
import com.valrenex.firsttouch.messaging.chat.ChatPresenter;
import com.valrenex.firsttouch.messaging.chat.ChatPresenterImpl;
import com.valrenex.firsttouch.messaging.media.AttachmentCatalogPresenter;
import com.valrenex.firsttouch.messaging.media.AttachmentCatalogPresenterImpl;
import com.valrenex.gps.calendar.ical4j.FirstTouchICal4jEventFactory;
import com.valrenex.gps.calendar.rsvp.FTRsvpPresenter;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.robospice.model.SpiceAdminApi;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.app.config.AppFeatureQuerier;
import com.valrenex.tokknox.app.config.ResourcesAppFeatureQuerier;
import com.valrenex.tokknox.google.analytics.GoogleAnalyticsService;
import com.valrenex.tokknox.google.notification.GcmRegistrant;
import com.valrenex.tokknox.groups.interactor.GroupRepository;
import com.valrenex.tokknox.groups.interactor.GroupUpdater;
import com.valrenex.tokknox.groups.robospice.SpiceGroupRepository;
import com.valrenex.tokknox.groups.robospice.SpiceGroupUpdater;
import com.valrenex.tokknox.messaging.interactor.MessageRepository;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.robospice.SpiceMessageRepository;
import com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.roboguice.Bootstrapper;
import com.valrenex.tokknox.roboguice.CoreUIBootstrapper;
import com.valrenex.tokknox.settings.passwordreset.PasswordResetter;
import com.valrenex.tokknox.settings.passwordreset.PasswordResetterImpl;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.model.OrgApi;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgApi;
import com.valrenex.tokknox.users.robospice.model.SpiceUserApi;
import com.valrenex.tokknox.users.viewmodel.UserFormatter;
import com.valrenex.tokknox.users.viewmodel.UserFormatterImpl;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparatorFactory;

/**
 * Guice uses this as a module, and all of its work happens in configure, which Guice runs while
 * building the injector.
 */
public class FirstTouchInjections implements Module {

    /**
     * Delegating to the bootstrappers with this same binder merges their bindings with the ones
     * below, so no interface bound here may also be bound inside those bootstrappers: Guice
     * rejects a second binding of the same key with an error when the injector is created. The two
     * bootstrappers from other packages are written with full names because the simple name
     * Bootstrapper already refers to the imported class.
     */
    public void configure(Binder binder) {
        new Bootstrapper().configure(binder);
        new CoreUIBootstrapper().configure(binder);
        new com.valrenex.firsttouch.contacts.roboguice.Bootstrapper().configure(binder);
        new com.valrenex.firsttouch.registration.roboguice.Bootstrapper().configure(binder);

        binder.bind(AppFeatureQuerier.class).to(ResourcesAppFeatureQuerier.class);
        binder.bind(DeviceTokenStore.class).to(GcmRegistrant.class);

        // SpiceUserApi serves two interfaces, UserApi and UserRepository. Because no scope is
        // given here, each injection point may get its own instance unless SpiceUserApi carries a
        // scope annotation of its own.
        binder.bind(UserApi.class).to(SpiceUserApi.class);
        binder.bind(UserRepository.class).to(SpiceUserApi.class);
        binder.bind(AdminApi.class).to(SpiceAdminApi.class);
        binder.bind(OrgApi.class).to(SpiceOrgApi.class);

        // SpiceEventApi likewise serves both EventRepository and RsvpReplySender, and the same
        // point about scope applies to it.
        binder.bind(EventRepository.class).to(SpiceEventApi.class);
        binder.bind(EventTitleSource.class).to(PreferenceEventTitleSource.class);
        binder.bind(CalendarRepository.class).to(SpiceCalendarApi.class);
        binder.bind(EventFactory.class).to(FirstTouchICal4jEventFactory.class);

        binder.bind(RsvpPresenter.class).to(FTRsvpPresenter.class);
        // The reply sender is the event API, like EventRepository.
        binder.bind(RsvpReplySender.class).to(SpiceEventApi.class);
        binder.bind(RsvpReplyPresenter.class).to(RsvpReplyPresenterImpl.class);
        binder.bind(PasswordResetter.class).to(PasswordResetterImpl.class);
        binder.bind(AnalyticsService.class).to(GoogleAnalyticsService.class);
        binder.bind(AlertViewPresenter.class).to(AlertViewPresenterImpl.class);
        binder.bind(AttachmentsSource.class).to(SpiceAttachmentsSource.class);

        binder.bind(MessageRepository.class).to(SpiceMessageRepository.class);
        binder.bind(MessagesSource.class).to(SpiceMessagesSource.class);
        binder.bind(ChatPresenter.class).to(ChatPresenterImpl.class);
        binder.bind(AttachmentCatalogPresenter.class).to(AttachmentCatalogPresenterImpl.class);
        binder.bind(UserFormatter.class).to(UserFormatterImpl.class);
        // This interface is bound to a provider rather than a class. Guice builds
        // UserListItemComparatorFactory and calls its get method to produce the comparator, once
        // for each injection unless a scope applies. That factory therefore has to be a Provider
        // of UserListItemComparator.
        binder.bind(UserListItemComparator.class).toProvider(UserListItemComparatorFactory.class);
        binder.bind(GroupInfoPresenter.class).to(GroupInfoPresenterImpl.class);
        binder.bind(GroupRepository.class).to(SpiceGroupRepository.class);
        binder.bind(GroupUpdater.class).to(SpiceGroupUpdater.class);
        binder.bind(GroupListPresenter.class).to(GroupListPresenterImpl.class);
        binder.bind(UpdateGroupPresenter.class).to(UpdateGroupPresenterImpl.class);
    }
}
