/*
 * Resolves the AppModel for a live profiler session. It checks the license against the agent's
 * platform and, for a local session, adds the agent's snapshot directory to the snapshot manager.
 * It then reuses a model already in the agent registry or builds a fresh one.
 */
package com.alvero.agent;

import com.alvero.util.SnapshotException;
import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.session.ProfilerSession;
import com.alvero.method.AppModel;
import com.alvero.method.LoadWarnings;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.licensing.License;
import com.alvero.license.LicenseChecks;
import com.alvero.protocol.generated.GetAgentInfoResponse;

import java.io.File;

public final class AgentLookup {
    @NotNull
    public static AppModel obtainAgent(@NotNull AppResources appResources, @NotNull ProfilerSession profilerSession) {
        if (appResources == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (profilerSession == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            License license = appResources.getLicenseManager().getLicense();
            GetAgentInfoResponse agentInfo = profilerSession.getAgentInfo();
            String platform = agentInfo.getPlatform();
            // The lambda builds the SnapshotException and its restriction message only when
            // checkPlatform invokes it.
            LicenseChecks.checkPlatform(license, platform, () -> new SnapshotException(LicenseChecks.formatRestriction("To profile an application running on", platform)));
            if (profilerSession.isLocal()) {
                appResources.getSnapshotManager().addDirectory(new File(agentInfo.getSnapshotDir()));
            }
            AppModel existing = appResources.getAgentRegistry().findAgent(profilerSession);
            // A newly built model is not added to the registry here, so repeated calls for the
            // same session return distinct models until one of them is registered.
            return existing != null ? existing : new AppModel(appResources.getFilterManager(), null, new LoadWarnings(), profilerSession, SnapshotLoadOptions.defaults(), license);
        }
    }
}
