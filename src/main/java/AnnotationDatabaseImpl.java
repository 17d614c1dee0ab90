/*
 * Records, as plain strings, which classes use Guice's Inject and RoboGuice's Observes and where,
 * so that injection points can be looked up by name instead of being found by reflection. Each of
 * the first three fill methods takes a map from annotation name to a map from class name to a set
 * of member descriptors. It finds or creates the inner map for its annotation and then stores one
 * fresh set per class. The last two fill methods add class names to flat sets: the classes that
 * have injection points, and the types those points depend on.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Each class name listed under an annotation below is also added by
 * fillClassesContainingInjectionPointSet, and each constructor parameter type and observed event
 * type is also added by fillBindableClasses; a new entry in one method needs its matching entry in
 * the others.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /**
     * Field entries are just field names, with no type, keyed by the fully qualified name of the
     * class that declares them.
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;
        Set<String> fieldNameSet;

        // A get-or-create step, so that entries another caller has already placed under this
        // annotation survive; only the class keys written here are replaced. A null outer map
        // fails here with a NullPointerException.
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get("com.google.inject.Inject");
        if( null==mapClassWithInjectionNameToFieldSet ){
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put("com.google.inject.Inject", mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>());
        }

        // A new set per class, because `put` below replaces any set already stored for that class
        // instead of merging into it.
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("deviceTokenStore");

        // This class also has a constructor entry in fillAnnotationClassesAndConstructors, so it
        // takes part in both field and constructor injection.
        mapClassWithInjectionNameToFieldSet.put("com.valrenex.tokknox.users.robospice.model.SpiceUserApi", fieldNameSet);

    }

    /**
     * Method entries have the form "methodName:parameterType", for example
     * "onStop:roboguice.activity.event.OnStopEvent". Here the parameter is the event type that the
     * Observes method listens for.
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToMethodSet;
        Set<String> methodSet;

        // The same get-or-create step as for fields, keyed by RoboGuice's Observes annotation
        // instead of Guice's Inject.
        mapClassWithInjectionNameToMethodSet = mapAnnotationToMapClassWithInjectionNameToMethodsSet.get("roboguice.event.Observes");
        if( null==mapClassWithInjectionNameToMethodSet ){
            mapAnnotationToMapClassWithInjectionNameToMethodsSet.put("roboguice.event.Observes", mapClassWithInjectionNameToMethodSet = new HashMap<String, Set<String>>());
        }

        // All seven observer descriptors belong to one class. Because each string includes the
        // parameter type, two methods with the same name but different events, such as the two
        // onStart entries, stay separate in the set.
        methodSet = new HashSet<String>();
        // Observes methods take fragment event types from the app's own package and the stock
        // RoboGuice context and activity events side by side, so each of these event classes must
        // also be listed as bindable.
        methodSet.add("onStart:com.valrenex.tokknox.roboguice.fragment.event.OnStartEvent");
        methodSet.add("onStart:roboguice.context.event.OnStartEvent");
        methodSet.add("onSaveInstanceState:com.valrenex.tokknox.roboguice.fragment.event.OnSaveInstanceStateEvent");
        methodSet.add("onStop:com.valrenex.tokknox.roboguice.fragment.event.OnStopEvent");
        methodSet.add("onCreate:roboguice.context.event.OnCreateEvent");
        methodSet.add("onCreate:com.valrenex.tokknox.roboguice.fragment.event.OnCreateEvent");
        methodSet.add("onStop:roboguice.activity.event.OnStopEvent");

        // Stored under the class that declares the observer methods, not under the event types.
        mapClassWithInjectionNameToMethodSet.put("com.valrenex.tokknox.robospice.BaseSpiceApi", methodSet);

    }

    /**
     * Constructor entries have the form "<init>" followed by each parameter type in declaration
     * order, separated by colons. For example,
     * "<init>:android.content.Context:…AttachmentsSpiceManager" describes a constructor with two
     * parameters, Context first.
     */
    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet;
        Set<String> constructorSet;

        // Uses the same Inject key as the field map but reads a different map argument, so field
        // and constructor entries are kept apart.
        mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get("com.google.inject.Inject");
        if( null==mapClassWithInjectionNameToConstructorSet ){
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put("com.google.inject.Inject", mapClassWithInjectionNameToConstructorSet = new HashMap<String, Set<String>>());
        }

        // Each class gets its own set object; reusing one set across `put` calls would make all of
        // those classes share the same constructor entries.
        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.users.robospice.UserApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.groups.robospice.SpiceGroupRepository", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.messaging.interactor.PollHelper", constructorSet);

        constructorSet = new HashSet<String>();
        // A single-parameter descriptor: the constructor takes only a Context.
        constructorSet.add("<init>:android.content.Context");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.viewmodel.UserFormatterImpl", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.admin.robospice.interactor.SpiceAdminRightsQuerier", constructorSet);

        constructorSet = new HashSet<String>();
        // This constructor takes no Context, only the spice manager, so its descriptor has one
        // type after "<init>".
        constructorSet.add("<init>:com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.admin.robospice.model.SpiceAdminApi", constructorSet);

        constructorSet = new HashSet<String>();
        // The same descriptor string as for PollHelper. This is allowed because sets are kept per
        // class, and several classes can depend on the same manager type.
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.messaging.robospice.SpiceMessageRepository", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.users.robospice.UserApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.robospice.interactor.SpiceRosterRetriever", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.robospice.LocalTaskSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.media.ImageResizer", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.session.SessionHistory", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:com.valrenex.tokknox.users.interactor.UserRepository");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.interactor.UsersLoader", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.admin.robospice.interactor.SpiceSignInAssistant", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.users.robospice.UserApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.robospice.model.SpiceUserApi", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context:com.valrenex.tokknox.users.robospice.UserApiSpiceManager");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.groups.robospice.SpiceGroupUpdater", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.media.MediaDownloader", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.robospice.model.SpiceOrgApi", constructorSet);

        constructorSet = new HashSet<String>();
        // Resources is a parameter type here, which is why fillBindableClasses lists
        // android.content.res.Resources.
        constructorSet.add("<init>:android.content.res.Resources");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.app.config.ResourcesAppFeatureQuerier", constructorSet);

        constructorSet = new HashSet<String>();
        constructorSet.add("<init>:android.content.Context");

        mapClassWithInjectionNameToConstructorSet.put("com.valrenex.tokknox.users.viewmodel.UserListItemComparatorFactory", constructorSet);

    }

    /**
     * Lists every class that holds at least one entry above: the 19 classes with Inject
     * constructors, plus the class with Observes methods, which has no constructor entry. That
     * makes 20 names, and a HashSet drops any repeats.
     */
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {

        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.storage.robospice.model.SpiceAttachmentsSource");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.robospice.BaseSpiceApi");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.groups.robospice.SpiceGroupRepository");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.messaging.interactor.PollHelper");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.viewmodel.UserFormatterImpl");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.admin.robospice.interactor.SpiceAdminRightsQuerier");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.admin.robospice.model.SpiceAdminApi");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.messaging.robospice.SpiceMessageRepository");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.robospice.interactor.SpiceRosterRetriever");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.media.ImageResizer");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.session.SessionHistory");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.interactor.UsersLoader");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.messaging.robospice.SpiceMessagesSource");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.admin.robospice.interactor.SpiceSignInAssistant");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.robospice.model.SpiceUserApi");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.groups.robospice.SpiceGroupUpdater");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.media.MediaDownloader");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.robospice.model.SpiceOrgApi");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.app.config.ResourcesAppFeatureQuerier");
        classesContainingInjectionPointsSet.add("com.valrenex.tokknox.users.viewmodel.UserListItemComparatorFactory");

    }

    /**
     * Lists the types that the injection points above depend on: every constructor parameter type
     * and every observed event type. The deviceTokenStore field's type is not visible from its
     * entry, which carries only a name.
     */
    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {

        injectedClasses.add("com.valrenex.tokknox.roboguice.fragment.event.OnCreateEvent");
        // Context appears in most constructor descriptors above, either as the only parameter or
        // as the first of two.
        injectedClasses.add("android.content.Context");
        injectedClasses.add("com.valrenex.tokknox.robospice.LocalTaskSpiceManager");
        injectedClasses.add("roboguice.activity.event.OnStopEvent");
        injectedClasses.add("com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager");
        injectedClasses.add("com.valrenex.tokknox.users.robospice.UserApiSpiceManager");
        injectedClasses.add("com.valrenex.tokknox.roboguice.fragment.event.OnStopEvent");
        injectedClasses.add("com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager");
        // This type appears in no descriptor above; the only field entry, deviceTokenStore,
        // records just a name, so nothing here ties this type to that field.
        injectedClasses.add("com.valrenex.tokknox.notification.DeviceTokenStore");
        injectedClasses.add("com.valrenex.tokknox.roboguice.fragment.event.OnStartEvent");
        injectedClasses.add("roboguice.context.event.OnCreateEvent");
        injectedClasses.add("roboguice.context.event.OnStartEvent");
        injectedClasses.add("com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager");
        injectedClasses.add("com.valrenex.tokknox.users.interactor.UserRepository");
        injectedClasses.add("android.content.res.Resources");
        injectedClasses.add("com.valrenex.tokknox.roboguice.fragment.event.OnSaveInstanceStateEvent");
        // The native FragmentManager type is added only when FragmentUtil.hasNative is true at the
        // time this method runs. Otherwise it is left out of the set.
        if( FragmentUtil.hasNative ) {
            injectedClasses.add("android.app.FragmentManager");
        }
        // Checked separately from the native flag, so either fragment manager type, both, or
        // neither may end up in the set.
        if( FragmentUtil.hasSupport ) {
            injectedClasses.add("android.support.v4.app.FragmentManager");
        }

    }

}
