/*
 * Mirrors p2 repositories into a destination directory as a Maven goal, using Tycho's mirror
 * service. `execute` builds two source sets: the local update site plus the remote URL, and the
 * local site alone. It mirrors the combined set first and, if that throws `FacadeException`,
 * retries with the local site only. Each local addition checks that the path exists first, so a
 * missing local site stops the goal before any mirroring. Each `mirror` call builds new mirror
 * options and a new build output directory.
 */
package org.mule;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.eclipse.sisu.equinox.EquinoxServiceFactory;
import org.eclipse.tycho.core.facade.BuildOutputDirectory;
import org.eclipse.tycho.p2.tools.DestinationRepositoryDescriptor;
import org.eclipse.tycho.p2.tools.FacadeException;
import org.eclipse.tycho.p2.tools.RepositoryReferences;
import org.eclipse.tycho.p2.tools.mirroring.facade.MirrorApplicationService;
import org.eclipse.tycho.p2.tools.mirroring.facade.MirrorOptions;
import org.jfrog.maven.annomojo.annotations.MojoComponent;
import org.jfrog.maven.annomojo.annotations.MojoGoal;
import org.jfrog.maven.annomojo.annotations.MojoParameter;

@MojoGoal("update-us")
public class UpdateSiteMojo extends AbstractMojo {

	@MojoParameter(expression = "${project}")
	private MavenProject project;

	@MojoComponent
	private EquinoxServiceFactory p2;

	@MojoParameter(expression = "${update.site.url}")
	private String remoteUpdateSiteUrl;

	@MojoParameter(expression = "${local.update.site.path}")
	private String localUpdateSitePath;

	@MojoParameter(expression = "${destination.path}")
	private String destinationPath;

	@Override
	public void execute() throws MojoExecutionException {
		// Two separate reference sets are needed so the fallback can mirror without the remote
		// site; both take the local site through the same existence check.
		RepositoryReferences combinedSourceDescriptor = new RepositoryReferences();
		RepositoryReferences localSourceDescriptor = new RepositoryReferences();

		addLocalUpdateSiteTo(combinedSourceDescriptor);
		addLocalUpdateSiteTo(localSourceDescriptor);

		// Only the combined set gets the remote site; if the URL cannot be parsed, the error is
		// printed and the combined set then holds just the local site.
		addRemoteUpdateSiteTo(combinedSourceDescriptor);

		File destination = new File(destinationPath);
		DestinationRepositoryDescriptor destinationDescriptor = new DestinationRepositoryDescriptor(destination, "", true, false, true);

		getLog().info("Mirroring to " + destination + "...");
		try {
			mirror(combinedSourceDescriptor, destinationDescriptor);
		} catch (FacadeException e) {
			// fall back to mirroring the local update site only
			try {
				// The fallback writes into the same destination descriptor; if it fails too, the
				// goal fails with the second exception as the cause.
				mirror(localSourceDescriptor, destinationDescriptor);
			} catch (FacadeException e1) {
				throw new MojoExecutionException("could not mirror repositories", e1);
			}
		}
	}

	private void mirror(RepositoryReferences sourceDescriptor, DestinationRepositoryDescriptor destinationDescriptor) throws FacadeException {
		// The service is looked up from the injected Equinox factory on every call rather than
		// kept in a field.
		MirrorApplicationService mirrorService = p2.getService(MirrorApplicationService.class);
		mirrorService.mirrorStandalone(sourceDescriptor, destinationDescriptor, Collections.emptyList(), createMirrorOptions(), getBuildOutputDirectory());
	}

	private void addRemoteUpdateSiteTo(RepositoryReferences sourceDescriptor) {
		try {
			// The same URI serves as both the metadata and the artifact repository; a parse
			// failure in either line skips that line and the ones after it.
			sourceDescriptor.addMetadataRepository(new URI(remoteUpdateSiteUrl));
			sourceDescriptor.addArtifactRepository(new URI(remoteUpdateSiteUrl));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	private void addLocalUpdateSiteTo(RepositoryReferences sourceDescriptor) throws MojoExecutionException {
		File localUpdateSite = new File(localUpdateSitePath);
		checkIfExists(localUpdateSite);
		sourceDescriptor.addMetadataRepository(localUpdateSite);
		sourceDescriptor.addArtifactRepository(localUpdateSite);
	}

	private void checkIfExists(File localUpdateSite) throws MojoExecutionException {
		if (!localUpdateSite.exists()) {
			throw new MojoExecutionException("Local update site does not exists");
		}
	}

	private MirrorOptions createMirrorOptions() {
		MirrorOptions options = new MirrorOptions();
		// Requirements are followed broadly: features, optional and non-greedy units are included,
		// and every version is kept rather than only the latest.
		options.setFollowOnlyFilteredRequirements(false);
		options.setFollowStrictOnly(false);
		options.setIncludeFeatures(true);
		options.setIncludeNonGreedy(true);
		options.setIncludeOptional(true);
		options.setLatestVersionOnly(false);
		return options;
	}

	private BuildOutputDirectory getBuildOutputDirectory() {
		return new BuildOutputDirectory(project.getBuild().getDirectory());
	}
}
