/*
 * Keeps the list of AppModel instances, guarded by synchronizing on that list, and announces
 * additions and removals through two PublishSubjects. register and unregister are the only methods
 * that change the list. unregister also disposes the model, defers a help-controller callback
 * through UiUtil.invokeLater when the list becomes empty, and schedules a garbage collection two
 * seconds later on the injected scheduler. Lookups match a model by session identity or by
 * snapshot file. Disposing the owning Lifetime disposes every model still listed.
 */
package com.alvero.agent;

import com.alvero.help.HelpController;
import com.alvero.util.UiUtil;
import com.alvero.util.FileUtils;
import com.alvero.app.Lifetime;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.session.ProfilerSession;
import com.alvero.method.AppModel;
import com.alvero.protocol.generated.GetAgentInfoResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AgentRegistry {
    @NotNull
    private final PublishSubject<AppModel> createdSubject = PublishSubject.create();
    @NotNull
    private final PublishSubject<AppModel> removedSubject = PublishSubject.create();
    @NotNull
    private final ArrayList<AppModel> agents = new ArrayList<>();
    @NotNull
    private final ScheduledExecutorService scheduler;

    public AgentRegistry(@NotNull ScheduledExecutorService scheduledExecutorService, @NotNull Lifetime lifetime) {
        if (scheduledExecutorService == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (lifetime == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            this.scheduler = scheduledExecutorService;
            lifetime.onDispose(this::dispose);
        }
    }

    /**
     * Models are disposed but stay in the list, and no removal events are emitted.
     */
    private void dispose() {
        synchronized (this.agents) {
            this.agents.forEach(AppModel::dispose);
        }
    }

    @NotNull
    public List<? extends AppModel> getAgents() {
        // Returns the backing list itself without locking, unlike getConnectedAgents, which
        // returns a snapshot.
        List<? extends AppModel> list = this.agents;
        if (list == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return list;
    }

    @NotNull
    public List<? extends AppModel> getConnectedAgents() {
        List<AppModel> list;
        synchronized (this.agents) {
            // Stream.toList yields an unmodifiable copy taken while the lock is held, so later
            // registrations do not change it.
            list = this.agents.stream().filter(appModel -> appModel.getState().isConnected()).toList();
        }
        if (list == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return list;
    }

    public void register(@NotNull AppModel appModel) {
        if (appModel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        synchronized (this.agents) {
            // Registering a model that is already present fails this check.
            Assertions.check(!this.agents.contains(appModel));
            this.agents.add(appModel);
        }
        // Emitted after the lock is released, so subscribers run without holding the agents lock.
        this.createdSubject.onNext(appModel);
    }

    @NotNull
    public Observable<AppModel> getCreatedObservable() {
        Observable<AppModel> observable = this.createdSubject;
        if (observable == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return observable;
    }

    public void unregister(@NotNull AppModel appModel) {
        if (appModel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        boolean wasLast;
        synchronized (this.agents) {
            // Removing a model that was never registered fails this check; wasLast is read under
            // the same lock, so it reflects this removal.
            Assertions.check(this.agents.remove(appModel));
            wasLast = this.agents.isEmpty();
        }
        // Subscribers to the removed stream receive a model that has already been disposed.
        appModel.dispose();
        this.removedSubject.onNext(appModel);
        if (wasLast) {
            UiUtil.invokeLater(HelpController::onLastAgentRemoved);
        }
        // Requests a collection two seconds after removal, on a scheduler thread rather than the
        // caller's.
        this.scheduler.schedule(() -> {
            System.gc();
        }, 2L, TimeUnit.SECONDS);
    }

    @NotNull
    public Observable<AppModel> getRemovedObservable() {
        Observable<AppModel> observable = this.removedSubject;
        if (observable == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return observable;
    }

    @Nullable2
    public AppModel findAgent(@NotNull ProfilerSession profilerSession) {
        if (profilerSession == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        GetAgentInfoResponse agentInfo = profilerSession.getAgentInfo();
        synchronized (this.agents) {
            int size = this.agents.size();
            for (int i = 0; i < size; i++) {
                AppModel appModel = this.agents.get(i);
                ProfilerSession otherSession = appModel.getLiveSession();
                if (otherSession != null) {
                    GetAgentInfoResponse otherInfo = otherSession.getAgentInfo();
                    if (Objects.equals(agentInfo.getGuid(), otherInfo.getGuid())
                            && agentInfo.getPid() == otherInfo.getPid()
                            && Objects.equals(agentInfo.getHostId(), otherInfo.getHostId())
                            && profilerSession.getPort() == otherSession.getPort()) {
                        return appModel;
                    }
                }
            }
            return null;
        }
    }

    @Nullable2
    public AppModel findAgentByFile(@NotNull File file) {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        synchronized (this.agents) {
            int size = this.agents.size();
            for (int i = 0; i < size; i++) {
                AppModel appModel = this.agents.get(i);
                File snapshotFile = appModel.getSnapshotFile();
                if (snapshotFile != null && FileUtils.isSameFile(file, snapshotFile)) {
                    return appModel;
                }
            }
            return null;
        }
    }

    public boolean hasAgentFor(@NotNull File file) {
        if (file == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return findAgentByFile(file) != null;
    }
}
