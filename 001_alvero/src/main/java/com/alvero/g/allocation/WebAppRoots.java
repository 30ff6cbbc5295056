/*
 * Partitions a heap snapshot into web applications: each root is a set of object ids with a name
 * and context path, and findRootFor maps any object to the first root whose set holds it, or to
 * UNOWNED. The constructor does all the work. It builds a map from each class loader to the
 * root-class loaders below it and a map from loaders to container objects, registers plain
 * application loaders, then runs one scanner per server layout. Each scanner is made of walkers
 * whose constructors visit every instance of a named class. MarkingWalker also sweeps the whole
 * heap to pull in objects whose class loader was marked, then hands each finished set to addRoot.
 * addRoot copies sets on a TaskBatch, so lookups must wait on batch.awaitAll first.
 */
package com.alvero.g.allocation;

import com.alvero.help.concurrent.tasks.TaskBatch;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.g.d.reference.HeapLookups;
import com.alvero.util.PagedIntSetMap;
import com.alvero.util.Properties;
import com.alvero.util.TextUtils;
import a.a.ak;
import a.a.am;

import java.util.ArrayList;

public class WebAppRoots {

    /**
     * Read once when the class initializes, with false as the default.
     */
    public static final boolean ENABLED = Properties.getBoolean("yjp.webapps", false);

    private final HeapSnapshot heap;
    /**
     * Filled only by addRoot tasks under a lock on this list; its order decides which root
     * findRootFor returns for an object held by several sets.
     */
    private final ArrayList<WebApplication> roots;

    /**
     * Ids start one past UNOWNED's order so no root shares its number; bumped only while holding
     * the roots lock, so each task gets a distinct id.
     */
    private int nextId = WebApplication.UNOWNED.order + 1;

    /**
     * Collects the copy tasks queued by addRoot; set to null once the constructor has awaited them
     * all.
     */
    TaskBatch batch;

    public WebAppRoots(@NotNull HeapSnapshot heap) {
        this.heap = heap;
        roots = new ArrayList<>();
        batch = new TaskBatch();

        // Keys are loaders, values the root-class loaders whose parent chain passes through the
        // key.
        PagedIntSetMap parents = buildParentMap();
        // Keys are mostly loaders that some container refers to; registerLoaders only checks
        // whether a key has entries.
        PagedIntSetMap containers = collectInjectionContainers();

        // The first pass registers only loaders that some injection container points at. The
        // second pass registers the other AppClassLoaders. Each seed holds the loader, the threads
        // using it as context loader, and the loaders below it.
        registerLoaders(parents, containers, true);
        registerLoaders(parents, containers, false);

        // scanApplications and scanModuleLoaders call batch.awaitAll before findRootFor, so they
        // see the loader roots submitted above and skip or extend them instead of duplicating
        // them.
        scanApplications(parents);
        scanModuleLoaders(parents);

        scanAppContexts(parents);
        scanIbmAndWebLogic(parents);
        scanJettyAndJasper(parents);
        scanEclipseJetty(parents);

        // Blocks until every queued copy has been added, so roots is complete when the constructor
        // returns.
        batch.awaitAll();

        batch = null;
    }

    public final boolean hasRoots() {
        return !roots.isEmpty();
    }

    private int resolveReference(@NotNull ObjectBitSet set, int object, String field) {
        if (object == 0) return 0;

        int ref;
        try {
            ref = HeapLookups.findFieldInObject(heap, object, field);
        } catch (Exception e) {
            return 0;
        }
        set.mark(ref);
        return ref;
    }
    
    @NotNull
    public WebApplication findRootFor(int obj) {
        for (WebApplication root : roots) {
            ObjectBitSet context = root.context;
            if (context == null) Assertions.fail();
            if (context.contains(obj)) return root;
        }

        return WebApplication.UNOWNED;
    }

    /**
     * Queues a task that copies context through the retained-set computer and appends a
     * WebApplication built from the copy; the root is not visible to findRootFor until the batch
     * has run the task. Needs batch to be non-null, which holds only during construction.
     */
    public void addRoot(
            @NotNull ObjectBitSet context, @NotNull String name, @NotNull String contextPath) 
    {
        batch.submit(() -> {
            ObjectBitSet processedContext = heap.getRetainedSetComputer().copySet(context);
            // The lock makes the append and the id increment one step.
            synchronized (roots) {
                roots.add(new WebApplication(processedContext, name, contextPath, nextId++));
            }
        });
    }

    /**
     * Maps each thread's context class loader to its threads, then turns each matching
     * application-loader instance into a root with an empty name and path. firstParty picks which
     * half of the loaders this pass takes, by whether collectInjectionContainers found entries for
     * the loader.
     */
    private void registerLoaders(
            PagedIntSetMap parents, PagedIntSetMap containers, boolean firstParty) 
    {
        // Rebuilt on each of the two passes from the same threads.
        PagedIntSetMap loaderThreadMap = new PagedIntSetMap();

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "java.lang.Thread";
            }

            @Override
            void visit(int thread) {
                int cl = readReference(thread, "contextClassLoader");
                if (cl != 0)
                    loaderThreadMap.add(cl, thread);
            }
        };

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "sun.misc.Launcher$AppClassLoader";
            }

            @Override
            void visit(int loader) {
                // The first-party pass skips a loader with no container entry, the other pass one with.
                if (firstParty == (containers.getValues(loader).length == 0)) return;

                ObjectBitSet context = heap.newObjectSet();
                context.mark(loader);
                context.markAll(loaderThreadMap.getValues(loader));
                context.markAll(parents.getValues(loader));

                // This set is not swept for objects loaded by the loader, as MarkingWalker sets
                // are; only these ids go to addRoot.
                addRoot(context, "", "");
            }
        };
    }

    /**
     * Builds one root per application object from descriptor side tables collected first; an
     * application already inside a root gets none.
     */
    private void scanApplications(PagedIntSetMap parents) {
        PagedIntSetMap applications = new PagedIntSetMap();
        ak<String> appContexts = new ak<>();

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "com.sun.enterprise.deployment.WebBundleDescriptor";
            }

            @Override
            void visit(int obj) {
                // Descriptors record their application's context root and loader, keyed by the
                // application object so the second walker can look them up.
                String contextRoot = readString(obj, "contextRoot", "");
                int appId = readReference(obj, "application");
                appContexts.d(appId, contextRoot);
                int cl = readReference(obj, "classLoader");
                if (cl != 0)
                    applications.add(appId, cl);
            }
        };

        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "com.sun.enterprise.deployment.Application";
            }

            @Override
            void visit(int obj) {
                // roots submitted so far must be registered before the lookup
                batch.awaitAll();

                if (!findRootFor(obj).isUnowned()) return;

                int cl = readReference(obj, "classLoader");
                if (cl == 0) return;

                // The set is keyed by the application, so visitWith receives the application
                // object; its loader, the loaders below it and every loader named by its
                // descriptors become sweep keys, so objects they loaded join the set.
                ObjectBitSet context = newFieldSet(obj);
                markFields(context, cl);
                markFields(context, parents.getValues(cl));
                markFields(context, applications.getValues(obj));
            }

            @Override
            void visitWith(int obj, @NotNull ObjectBitSet objects) {
                String name = readString(obj, "appName", null);
                if (name == null)
                    name = readString(obj, "moduleID", UNDEFINED_NAME);

                // This is null when no descriptor pointed at this application; nullToEmpty turns
                // that into "".
                String contextRoot = appContexts.Q(obj);

                addRoot(objects, name, TextUtils.nullToEmpty(contextRoot));
            }
        };
    }

    /**
     * Makes a root per module whose class loader has no owner yet; if a root already holds the
     * loader, the module is only added to that root's stored set.
     */
    private void scanModuleLoaders(PagedIntSetMap parents) {
        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "org.jboss.as.server.moduleservice.ModuleLoadService";
            }

            @Override
            void visit(int obj) {
                int module = readReference(obj, "module");
                if (module == 0) return;

                int cl = readReference(module, "moduleClassLoader");
                if (cl == 0) return;

                // Waits so roots queued by earlier passes are in the list before the ownership
                // check.
                batch.awaitAll();

                WebApplication owner = findRootFor(cl);
                if (!owner.isUnowned()) {
                    ObjectBitSet ownerContext = owner.context;
                    if (ownerContext == null) Assertions.fail();
                    // Marks into the copy held by the owning WebApplication; no new root is made
                    // for this module.
                    ownerContext.mark(module);
                    return;
                }

                // Keyed by the module, so visitWith reads identifier from the module, not from the
                // service object.
                ObjectBitSet context = newFieldSet(module);
                markFields(context, cl);
                markFields(context, parents.getValues(cl));
            }

            @Override
            void visitWith(int obj, @NotNull ObjectBitSet objects) {
                int identifier = readReference(obj, "identifier");
                
                String name = readString(identifier, "name", UNDEFINED_NAME);

                addRoot(objects, name, "");
            }
        };
    }

    /**
     * Groups servlet contexts and web modules by the application context they point at, then makes
     * one root per application context with a non-null loader.
     */
    private void scanAppContexts(PagedIntSetMap parents) {
        PagedIntSetMap modules = new PagedIntSetMap();
        PagedIntSetMap servletContexts = new PagedIntSetMap();

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "weblogic.servlet.internal.WebAppServletContext";
            }

            @Override
            void visit(int obj) {
                int ctx = readReference(obj, "appCtx");
                if (ctx != 0)
                    servletContexts.add(ctx, obj);
            }
        };

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "weblogic.servlet.internal.WebAppModule";
            }

            @Override
            void visit(int obj) {
                int ctx = readReference(obj, "appCtx");
                if (ctx != 0)
                    modules.add(ctx, obj);
            }
        };

        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "weblogic.application.internal.ApplicationContextImpl";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "appClassLoader");
                if (cl == 0) return;

                ObjectBitSet context = newFieldSet(obj);
                // The loader and its descendants become sweep keys, so objects they loaded join
                // the set.
                markFields(context, cl);
                markFields(context, parents.getValues(cl));
            }

            @Override
            void visitWith(int obj, @NotNull ObjectBitSet objects) {
                String name = null;
                String path = "";
                int[] contexts = servletContexts.getValues(obj);
                // Marked directly rather than through markFields, and after the sweep has already
                // run, so these objects join the set without pulling in objects loaded by them.
                objects.markAll(contexts);

                objects.markAll(modules.getValues(obj));

                // Name and path come from the servlet context only when there is exactly one; with
                // none or several, for example two contexts, the path stays "" and the name falls
                // back to appId.
                if (contexts.length == 1) {
                    name = readString(contexts[0], "displayName", null);
                    path = readString(contexts[0], "contextPath", "");
                }
                if (name == null) {
                    name = readString(obj, "appId", UNDEFINED_NAME);
                }

                addRoot(objects, name, path);
            }
        };
    }

    /**
     * Maps delegate loaders to the jar loaders wrapping them and servlet contexts to their
     * wrappers, then makes a root for each change-aware loader with a non-null parent.
     */
    private void scanIbmAndWebLogic(PagedIntSetMap parents) {
        PagedIntSetMap classLoaders = new PagedIntSetMap();

        PagedIntSetMap wrappers = new PagedIntSetMap();


        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "com.ibm.ws.classloader.JarClassLoader";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "classLoader");
                if (cl != 0)
                    classLoaders.add(cl, obj);
            }
        };

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "com.ibm.ws.webcontainer.servlet.ServletWrapperImpl";
            }

            @Override
            void visit(int obj) {
                int context = readReference(obj, "context");
                if (context != 0)
                    wrappers.add(context, obj);
            }
        };

        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "weblogic.utils.classloaders.ChangeAwareClassLoader";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "parent");
                if (cl == 0) return;

                // The set is keyed by the change-aware loader itself; its parent, the jar loaders
                // delegating to that parent and the parent's descendants become sweep keys.
                ObjectBitSet context = newFieldSet(obj);
                markFields(context, cl);
                markFields(context, classLoaders.getValues(cl));
                markFields(context, parents.getValues(cl));
            }

            @Override
            void visitWith(int obj, @NotNull ObjectBitSet objects) {
                // Name and path come from ctx, then servletContext, when both resolve; otherwise
                // both stay unset.
                int sharedContext = readReference(obj, "ctx");

                String path = "";
                String name = null;

                if (sharedContext != 0) {
                    int servContext = readReference(sharedContext, "servletContext");
                    if (servContext != 0) {
                        objects.markAll(wrappers.getValues(servContext));

                        path = readString(servContext, "contextPath", "");
                        if (name == null) name = readString(servContext, "contextName", null);
                    }
                }
                // Fallback example: a context with no name at path "/shop" is named "/shop"; with
                // no path either, it becomes UNDEFINED_NAME.
                if (name == null)
                    name = path.isEmpty() ? UNDEFINED_NAME : path;

                addRoot(objects, name, path);
            }
        };
    }

    /**
     * Collects, per servlet context, the objects that refer to it, then makes a root for each web
     * app context with a class loader, adding those holders as sweep keys.
     */
    private void scanJettyAndJasper(PagedIntSetMap parents) {
        PagedIntSetMap servletContexts = new PagedIntSetMap();

        // Each row is a class name and the field on it that refers to the servlet context.
        final String[][] servletContextHolders = new String[][]{
            {"org.mortbay.jetty.servlet.DefaultServlet", "context"},
            {"org.mortbay.jetty.servlet.ServletHandler", "_servletContext"},
            {"org.apache.jasper.servlet.JspServlet", "context"},
            {"org.apache.jasper.compiler.JspRuntimeContext", "context"},
        };
        // One walker per row; each walks its class at once inside its constructor.
        for (String[] info : servletContextHolders) {
            final String className = info[0];
            final String fieldName = info[1];

            new ClassNameWalker() {
                @Override
                @NotNull
                String getClassName() {
                    return className;
                }

                @Override
                void visit(int obj) {
                    int ref = readReference(obj, fieldName);
                    if (ref != 0)
                        servletContexts.add(ref, obj);
                }
            };
        }


        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "org.mortbay.jetty.webapp.WebAppContext";
            }

            @Override
            void visit(int context) {
                final int loader = readReference(context, "_classLoader");
                if (loader == 0) return;

                ObjectBitSet objects = newFieldSet(context);
                markFields(objects, loader);
                markFields(objects, parents.getValues(loader));
                // Holders are looked up by the web app context itself, so a row contributes only
                // when its field points straight at that object.
                markFields(objects, servletContexts.getValues(context));
            }

            @Override
            void visitWith(int context, @NotNull ObjectBitSet objects) {
                String contextPath = readString(context, "_contextPath", "");
                String name = readString(context, "_displayName", null);

                // There is no UNDEFINED_NAME fallback here: with neither field set, the name is
                // the path, which may be "".
                if (name == null) name = contextPath;

                addRoot(objects, name, contextPath);
            }
        };
    }

    /**
     * Same layout as scanJettyAndJasper for other class names, plus deployer App objects that
     * point at each context.
     */
    private void scanEclipseJetty(PagedIntSetMap parents) {
        PagedIntSetMap servletChs = new PagedIntSetMap();
        PagedIntSetMap apps = new PagedIntSetMap();

        final String[][] servletContexts = new String[][]{
            {"org.eclipse.jetty.servlet.DefaultServlet", "_servletContext"},
            {"org.eclipse.jetty.servlet.ServletHandler", "_servletContext"},
            {"org.apache.jasper.servlet.JspServlet", "context"},
            {"org.apache.jasper.compiler.JspRuntimeContext", "context"}
        };

        for (String[] info : servletContexts) {
            final String className = info[0];
            final String fieldName = info[1];

            new ClassNameWalker() {
                @Override
                @NotNull
                String getClassName() {
                    return className;
                }

                @Override
                void visit(int obj) {
                    int ref = readReference(obj, fieldName);
                    if (ref != 0)
                        servletChs.add(ref, obj);
                }
            };
        }

        new ClassNameWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "org.eclipse.jetty.deploy.App";
            }

            @Override
            void visit(int obj) {
                int ctx = readReference(obj, "_context");
                if (ctx != 0)
                    apps.add(ctx, obj);
            }
        };

        new MarkingWalker() {
            @Override
            @NotNull
            String getClassName() {
                return "org.eclipse.jetty.webapp.WebAppContext";
            }

            @Override
            void visit(int ctx) {
                int classLoader = readReference(ctx, "_classLoader");
                if (classLoader == 0) return;

                ObjectBitSet objects = newFieldSet(ctx);
                markFields(objects, classLoader);
                markFields(objects, parents.getValues(classLoader));
                markFields(objects, servletChs.getValues(ctx));
            }

            @Override
            void visitWith(int ctx, @NotNull ObjectBitSet objects) {
                // Marked after the sweep, so App objects join the set without pulling in objects
                // loaded by them.
                objects.markAll(apps.getValues(ctx));

                String contextPath = readString(ctx, "_contextPath", "");
                String name = readString(ctx, "_displayName", null);

                if (name == null) name = contextPath;

                addRoot(objects, name, contextPath);
            }
        };
    }

    /**
     * Maps each loader to the root-class loaders whose parent chain passes through it. Only seeds
     * appear as values: for seed C with parents B then A, the map gains B to C and A to C, while A
     * to B is added only if B is itself a seed.
     */
    private PagedIntSetMap buildParentMap() {
        PagedIntSetMap map = new PagedIntSetMap();

        try (ObjectBitSet most = heap.newObjectSet()) {
            // The walk is seeded with the class loader of each root class id; the set
            // deduplicates repeats.
            for (int classId : heap.getRootClassIds())
                most.mark(heap.getClassLoaderId(classId));

            BitSetIterator iter = most.iterator();
            while (iter.hasNext()) {
                int root = iter.next();
                int parent = root;

                // every loader up the "parent" chain gets this one as a descendant
                while (true) {
                    try {
                        parent = HeapLookups.findFieldInObject(heap, parent, "parent");
                    } catch (Exception ex) {
                        // A loader with no parent field ends its chain without failing the whole
                        // build.
                        break;
                    }
                    // 0 means no parent, ending the chain.
                    if (parent == 0) break;

                    map.add(parent, root);
                }
            }
        }
        return map;
    }

    /**
     * Builds the map whose keys registerLoaders tests for entries; most keys are loaders read from
     * container objects, but the servlet rows key on the object three context hops away.
     */
    private PagedIntSetMap collectInjectionContainers() {
        PagedIntSetMap m = new PagedIntSetMap();

        new ClassNameWalker(){
            @Override
            @NotNull
            String getClassName() {
                return "org.apache.jasper.servlet.JspServlet";
            }

            @Override
            void visit(int jasperServlet) {
                // Follows context three times; entries are added only when the third hop is
                // nonzero, and a failed lookup on the way is swallowed by the walker, so nothing
                // is added.
                int servlet1 = readReference(jasperServlet, "context");
                int servlet2 = readReference(servlet1, "context");
                int config = readReference(servlet2, "context");
                if (config != 0) {
                    m.add(config, servlet1);
                    m.add(config, servlet2);
                    m.add(config, jasperServlet);
                }
            }
        };


        new ClassNameWalker(){
            @Override
            @NotNull
            String getClassName() {
                return "org.jboss.as.web.deployment.WebInjectionContainer";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "classloader");
                if (cl != 0) m.add(cl, obj);
            }
        };

        new ClassNameWalker(){
            @Override
            @NotNull
            String getClassName() {
                return "com.sun.enterprise.deployment.Application";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "classLoader");
                if (cl != 0) m.add(cl, obj);
            }
        };

        new ClassNameWalker(){
            @Override
            @NotNull
            String getClassName() {
                return "org.apache.catalina.core.DefaultInstanceManager";
            }

            @Override
            void visit(int obj) {
                int cl = readReference(obj, "classLoader");
                if (cl != 0) m.add(cl, obj);
            }
        };
        return m;
    }

    /**
     * Fallback display name when no field yields one.
     */
    private static final String UNDEFINED_NAME = "<Name undefined>";

    final String readString(int o, String field, @Nullable String def) {
        return HeapLookups.readStringField(heap, o, field, def, true);
    }

    /**
     * Lookup failures are not caught here; they reach the walker's per-object catch, which skips
     * only that object.
     */
    int readReference(int obj, String field) {
        return HeapLookups.findFieldInObject(heap, obj, field);
    }


    /**
     * Does its whole walk inside the constructor, so creating an anonymous subclass runs it; there
     * is no separate start call.
     */
    private abstract class ObjectWalker {

        ObjectWalker() {
            // init runs before any visit and before subclass field initializers, which is why
            // MarkingWalker creates its maps in init: maps set in field declarations would still
            // be null while visit calls newFieldSet.
            init();

            ObjectBitSet set = null;
            // Names that resolve to no class id are skipped; instances of all found classes are
            // merged into one set, so an object is visited once even if its class is listed twice.
            for (String name : getFieldNames()) {
                int classId = heap.findClassIdByName(name);
                if (classId != 0) {
                    ObjectBitSet ids = SetOps.selectInstances(heap.getAllObjectsSet(), true, classId);

                    if (set == null)
                        set = ids;
                    else
                        set.markAll(ids);
                }
            }

            // None of the classes exist in this heap, so nothing is visited.
            if (set == null) return;

            BitSetIterator iter = set.iterator();
            while (iter.hasNext()) {
                try {
                    // A failure on one object, such as a missing field, skips that object and the
                    // walk goes on.
                    visit(iter.next());
                } catch (Exception e) {
                    /* Ignore */
                }
            }
        }

        protected void init() {
        }

        abstract void visit(int obj);

        @NotNull
        abstract String[] getFieldNames();
    }

    /**
     * Walks instances of the single class that getClassName returns.
     */
    abstract class ClassNameWalker extends ObjectWalker {

        @NotNull
        abstract String getClassName();

        @Override
        @NotNull
        final String[] getFieldNames() {
            return new String[]{getClassName()};
        }
    }

    /**
     * Two-phase walker: visit seeds sets through newFieldSet and markFields, the constructor then
     * sweeps the heap, adding each object to the set registered under its class loader, and
     * finally calls visitWith once per seed with the finished set.
     */
    abstract class MarkingWalker extends ObjectWalker {

        /**
         * Seed object to the set created for it.
         */
        private ak<ObjectBitSet> fieldSets;
        /**
         * Marked object, mostly loaders, to the set it was marked into; consulted with each heap
         * object's loader id during the sweep.
         */
        private ak<ObjectBitSet> fields2fieldSets;

        @Override
        protected void init() {
            super.init();
            fieldSets = new ak<>();
            fields2fieldSets = new ak<>();
        }

        /**
         * Runs only after ObjectWalker's constructor has finished every visit call.
         */
        protected MarkingWalker() {
            if (fieldSets.kL()) return;

            // adds every object to the set registered under its class loader id
            BitSetIterator iterator = heap.getAllObjectsSet().iterator();
            while (iterator.hasNext()) {
                int obj = iterator.next();
                // Matched against the keys markFields registered, so an object joins a set when
                // its loader was marked into that set.
                int classId = heap.getClassLoaderId(obj);

                ObjectBitSet fields = fields2fieldSets.Q(classId);
                if (fields != null)
                    fields.mark(obj);
            }

            am iter = fieldSets.axl();
            while (iter.hasNext()) {
                iter.asw();

                try {
                    int obj = iter.ahR();
                    ObjectBitSet fields = (ObjectBitSet) iter.ahS();

                    // Each seed's visitWith runs separately; an exception skips only that root.
                    visitWith(obj, fields);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        @NotNull
        final ObjectBitSet newFieldSet(int object) {
            ObjectBitSet fields = heap.newObjectSet();
            fieldSets.d(object, fields);
            fields.mark(object);
            return fields;
        }

        /**
         * Each object becomes a sweep key for this set as well as a member of it.
         */
        final void markFields(@NotNull ObjectBitSet fields, @NotNull int... objects) {
            for (int obj : objects) fields2fieldSets.d(obj, fields);

            fields.markAll(objects);
        }
        /**
         * Receives the seed object and its swept set; implementations add extra members and call
         * addRoot.
         */
        abstract void visitWith(int obj, @NotNull ObjectBitSet fields);

        @NotNull
        abstract String getClassName();

        @Override
        @NotNull
        String[] getFieldNames() {
            return new String[]{getClassName()};
        }
    }
}
