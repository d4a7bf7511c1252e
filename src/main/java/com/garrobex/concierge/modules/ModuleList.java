package com.garrobex.concierge.modules;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.ArtifactCollection;
import com.garrobex.concierge.ArtifactCoordinate;
import com.garrobex.concierge.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of all the available modules and their related infrastructures.
 *
 */
public final class ModuleList
{
  // The URI used for querying the Concierge service.
  static final Uri s_modulesUri = Uri.parse("content://com.garrobex.concierge.service/modules");

  // Higher level fields
  public String createdDate;
  // Next fields are only valid after loadModules() succeeds.
  public ArtifactCollection.Artifact commonInfrastructure;

  // Lower level fields
  public Context context;

  public final Set<ArtifactCollection.Artifact> infrastructures = new HashSet<>(3);

  // Module index to be built and used after loadModules() succeeds.
  public final Map<String, Pair<ArtifactCoordinate, ArtifactCollection.Artifact>> moduleIndex = new HashMap<>(50);

  /**
   * Loads all available SDK modules into this <i>ModuleList</i> instance.
   *
   * @param context The <i>Context</i>; must not be <code>null</code>.
   */
  public void loadModules(final Context context)
  {
    if (context == null)
      throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");

    // Stored before parsing because parseInfrastructure reads resources through this context.
    this.context = context;

    Bundle bundle = null;
    try
    {
      // An unknown provider authority surfaces as IllegalArgumentException. It is only logged, so
      // bundle stays null and the fallback below runs.
      bundle = context.getContentResolver().call(s_modulesUri, "getModuleList", null, null);
    }
    catch (IllegalArgumentException ex)
    {
      Log.e("ModuleList", "Content resolver not found.");
    }

    // No bundle means nothing is loaded. createdDate, commonInfrastructure, infrastructures and
    // moduleIndex keep their previous values.
    if (bundle == null)
    { // Maybe the service is an older version (1.0.0) that only knows "getApiList".
      try
      {
        // The "getApiList" probe only decides whether to log the incompatibility. Its result is
        // discarded.
        if (context.getContentResolver().call(s_modulesUri, "getApiList", null, null) != null)
          Log.e("ModuleList", "apiConcierge 1.0.1+ not compatible with Concierge service 1.0.0.");
      }
      catch (IllegalArgumentException ex)
      {
        Log.e("ModuleList", "Unexpected IllegalArgumentException.");
      }
    }
    else
    { // all good
      createdDate = bundle.getString("createdDate");
      final String commonInfrastructureId = bundle.getString("commonInfrastructure");
      // Without a common infrastructure id, "otherInfrastructures" is not read either.
      if (commonInfrastructureId != null)
      {
        commonInfrastructure = parseInfrastructure(bundle, commonInfrastructureId);
        infrastructures.add(commonInfrastructure);

        final List<String> otherIds =  bundle.getStringArrayList("otherInfrastructures");
        if (otherIds != null)
        {
          for (String id : otherIds)
            infrastructures.add(parseInfrastructure(bundle, id));
        }
      }
    }
  }

  /**
   * Reads the keys "<id>.package", "<id>.public-name" and "<id>.modules". As a side effect, every
   * listed module is added to moduleIndex.
   */
  private ArtifactCollection.Artifact parseInfrastructure(final Bundle bundle, final String artifactId)
  {
    String packageName = bundle.getString(artifactId + ".package");
    String publicName = bundle.getString(artifactId + ".public-name");
    // This one public name is replaced with the string from R, so it follows the app's
    // resources.
    if ("BlackBerry Services".equals(publicName))
      publicName = context.getResources().getString(R.string.apiconcierge_blackberry_services_name);
    final ArtifactCollection.Artifact infra = new ArtifactCollection.Artifact(packageName, publicName, ArtifactCoordinate.parse(artifactId));

    final List<String> moduleIds = bundle.getStringArrayList(artifactId + ".modules");
    if (moduleIds != null)
    {
      for (String moduleId : moduleIds)
        infra.dependents.add(ArtifactCoordinate.parse(moduleId));

      for (ArtifactCoordinate module : infra.dependents)
      {
        // The key is the group id and artifact id joined with no separator, and it has no version.
        // For example, "com.x" + "core" gives "com.xcore". A later infrastructure listing the same
        // module overwrites the earlier entry.
        final String moduleKey = module.getGroupId() + module.getArtifactId();
        moduleIndex.put(moduleKey, new Pair<>(module, infra));
      }
    }

    return infra;
  }
}
