package de.norrazo.ant.tasks;

import de.norrazo.ant.types.DepedenciesManagerExtractType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Get;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Create project dependencies.
 * 
 */
public class DepedenciesManagerTask extends Task {
	/**
	 * The complete file name of XML description
	 */
	private String depedency  = "";

	/**
	 * The base directory of project.
	 */
	private String basedir = "";

	/**
	 * The temporary directory for archives.
	 */
	private String tempdir   = "";
	
	/**
	 * The file separator symbol.
	 */
	private String fs      = System.getProperty("file.separator");

	/**
	 * The line separator symbol.
	 */
	private String ls      = System.getProperty("line.separator");

	/**
	 * If true, timestamps are used when downloading archives.
	 */
	private boolean useTimestamp = true;

	/**
	 * If true, extract repositories independent from last modified date.
	 */
	private boolean force = false;
	
	/**
	 * The list of extracts.
	 */
	private ArrayList extracts = null;

	/**
	 * Start the ant task.
	 */
	public void execute() throws BuildException {
		File             rFile    = null;
		DocumentBuilderFactory factory  = null;
		DocumentBuilder  builder  = null;
		Document         document = null;
		NodeList         list     = null;

		// Build dependency file name or check existence.
		if(depedency == null || "".equals(depedency)){
			// Falls back to "depedencies.xml" in the project base directory when no file was
			// given.
			depedency = this.getProject().getProperty("basedir") + fs + "depedencies.xml";
		}

		// Check if depedency file name exists. 
		rFile = new File(depedency);
		// A relative name is tried against the working directory first, then against the project
		// base directory.
		if( !rFile.exists()) {
			// Correct filename by adding basedir.
			rFile = new File(getProject().getProperty("basedir") +fs+ depedency);
			if( !rFile.exists()) {
				throw new BuildException("Repository '"+ depedency +"' not found");
			}
		}

		// Start handling of dependency file.
		try {
			factory = DocumentBuilderFactory.newInstance();
			// Configure the factory with values which are needed
			factory.setIgnoringElementContentWhitespace(true);
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External entities stay unresolved while the dependency file is parsed.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// Get document object from dependencies XML file. 
			document = builder.parse(rFile);
			// Get the dependencies list.
			list     = document.getDocumentElement().getChildNodes();
		
			// Each non-text, non-comment child is one archive, fetched and extracted in document
			// order. The first failure stops the build.
			for(int i=0;i<list.getLength();i++){
				// Exclude Text objects and Comment
				if ( list.item(i) instanceof org.w3c.dom.Text || list.item(i) instanceof org.w3c.dom.Comment)
					continue;
				// Get Element which holds each single element.
				Element         el       = (Element)list.item(i);

				// Get attributes.
				String id         = el.getAttribute("id");
				String archive    = el.getAttribute("archive");
				String version    = el.getAttribute("version");
				String baseTarget = el.getAttribute("baseTarget");

				// Set to empty string if null.
				if(version == null){
					version = "";
				}
				// Get list of extractable entities from repository.
				addExtracts(el,version,baseTarget);
				// Test if data are valid.
				if( !(areDataValid(id,archive,extracts)) ) {
					// The message lists each parsed extract with its target to show which part of
					// the entry was rejected.
					String msg = "Not all data are valid:"+ ls +
						     "id = "+ id + ls +
						     "archive = "+ archive +ls;
					if (extracts != null  ||  extracts.size() > 0) {
						msg += "extracts = ";
						for (int y = 0; y < extracts.size(); y++) {
							DepedenciesManagerExtractType extract = (DepedenciesManagerExtractType)extracts.get(y);
							msg += extract.getName() + " (==>" + extract.getTarget() +")" + ls;
						}
					}
					else {
						msg += "extracts = null";
					}
					throw new BuildException(msg);
				}

				// The archive URL may hold "${version}", which is replaced before download, e.g.
				// "lib-${version}.zip" with version 1.0 gives "lib-1.0.zip".
				if (archive.indexOf("${version}") > -1  &&  version != null) {
					archive = archive.replaceAll("\\$\\{version\\}", version);
				}

				// Get data if they are valid.
				getData(archive,extracts);
			}

		} catch (ParserConfigurationException e) {
			throw new BuildException(e);
		} catch (SAXException e) {
			throw new BuildException(e);
		} catch (IOException e) {
			throw new BuildException(e);
		}

	}

	/*
	 * Accessor methods. 
	 */
	public String getDepedenciesFile() {
		return depedency;
	}

	public void setDepedenciesFile(String depedency) {
		this.depedency = depedency;
	}


	public String getTempdir() {
		if(tempdir==null || "".equals(tempdir)){
			// The default is a "depedencies" folder under the JVM temp dir. The value is stored,
			// so later calls return the same path.
			tempdir = System.getProperty("java.io.tmpdir")+ this.fs;
			tempdir += "depedencies";
		}
		return tempdir;
	}

	public void setTempdir(String tempdir) {
		this.tempdir = tempdir;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}


	/*
	 * Add extracts based on dependencies XML document.
	 */
	private void addExtracts(Element el, String version, String baseTarget) throws BuildException {
		NodeList list = null;

		try {
			// A fresh list for each dependency element. execute reads this field right after the
			// call, so the order of these steps matters.
			extracts = new ArrayList();

			// Main list of xml_Depedency manager " extract"
			list = el.getChildNodes();

			for(int i=0;i<list.getLength();i++){

				// Exclude Text objects and Comment
				if ( list.item(i) instanceof org.w3c.dom.Text || list.item(i) instanceof org.w3c.dom.Comment)
					continue;

				// Get a member class of xml_Depedency manager " extract"
				Element e = (Element)list.item(i);

				// Get attributes.
				// Input parameters.
				String name     = e.getAttribute("name");
				String target   = e.getAttribute("target");
				String toName   = e.getAttribute("renameTo");
				String excludes = e.getAttribute("excludes");

				// Elements without a name are skipped, so an element with none of them leaves the
				// list empty and fails validation in execute.
				if (name != null  &&  !("".equals(name))) {
					// Set defaults if parameters are empty.
					if(target == null || "".equals(target)){
						// Target falls back to baseTarget from the dependency element, then to
						// "lib", relative to the project base directory.
						if (baseTarget != null  &&  !"".equals(baseTarget))
							target = baseTarget;
						else
							target = "lib";
					}	
					if(toName == null || "".equals(toName)){
						toName = name;
					}
					if ( excludes == null ) {
						excludes = "";
					}
					
					// version is "" when the attribute is absent, so "${version}" is then removed
					// from the name.
					if (name.indexOf("${version}") > -1) {
						name = name.replaceAll("\\$\\{version\\}", version);
					}
					if (toName.indexOf("${version}") > -1) {
						toName = toName.replaceAll("\\$\\{version\\}", version);
					}

					// Fill data structure of data depedency.
					DepedenciesManagerExtractType extract = new DepedenciesManagerExtractType();
					extract.setName(name);
					extract.setTarget(target);
					extract.setToName(toName);
					extract.setExcludes(excludes);

					extracts.add(extract);

				}

			}
		}
		catch (Exception e) {
			throw new BuildException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Validate data for none null or empty strings.
	 */
	private boolean areDataValid(String id,String archive,ArrayList extracts){
		// Check id, archive and extracts list.
		if((id==null || "".equals(id))){
			return false;
		}
		else if((archive==null || "".equals(archive))){
			return false;
		}
		else if((extracts==null || extracts.size() < 1)){
			return false;
		}
		else{
			// All data are valid and proper.
			return true;
		}
	}

	/**
	 * Fetch archives defined in dependencies and copy to 
	 * target directories.
	 */
	private void getData(String archive, ArrayList extracts) throws BuildException {
		File  destFile   = null;
		File  targetFile = null;
		String  filename   = "";
		String  name       = "";
		String  type       = "";

		URL   url        = null;
		Get      get        = null;
		Expand   expand     = null;
		Untar    untar      = null;
		PatternSet ps       = null;
		boolean abort = false;

		// Put archives into a tmp directory of the system.

		try {

			url = new URL(archive);
			filename = "/" + url.getFile();
			filename = filename.substring(filename.lastIndexOf("/"));

			// Check tar types.
			if (filename.endsWith("tar.gz")) {
				type = "tar/gz";
			} else if (filename.endsWith("tar.bz2")) {
				type = "tar/bzip2";
			} else { 
				type = "zip";
			}

			// Build extract directory name.
			name = ("." + filename);
			// Turns "tar." into "tar_" so only the last extension is cut below, e.g.
			// "./lib-1.0.tar.gz" becomes "lib-1.0.tar_gz" after the substring and slash strip.
			name = name.replaceAll("tar\\.", "tar_");

			// Drops the added dot and everything from the last dot on; the added dot keeps
			// lastIndexOf from returning -1 when the name has no extension.
			name = name.substring(1,name.lastIndexOf("."));    
			if (name.startsWith("/")) 
				name = name.substring(1);

			// The destination file.
			destFile = new File(this.getTempdir() + this.fs + filename);

			// Create parent folder
			if (!destFile.exists()) {
				destFile.getParentFile().mkdirs();
			}

			// The target folder.
			targetFile = new File(this.getTempdir() + this.fs + "extract" + this.fs + name);

			// Create folders.
			if (!targetFile.exists())
				targetFile.mkdirs();

			// Check it the files are up to date.
			if (!force) {
				for(int i=0;i<extracts.size();i++){
					File   tFile   = null;
					String fname  = "";

					// Get the extract element.
					DepedenciesManagerExtractType extract =
						(DepedenciesManagerExtractType)extracts.get(i);

					// Is the extracted name empty? Then skip it.
					if (extract.getName() == null  ||  "".equals(extract.getName())) continue;
					// Reduce the name the extract is moved to, to its pure filename.
					fname = (new File(extract.getToName())).getName();

					// Test if the extracted file exists in the target directory.
					tFile = new File(getProject().getBaseDir(), extract.getTarget() + fs + fname);

					// Any missing target or missing archive forces a fresh download and extract
					// for the whole archive, so the loop stops here.
					if (!tFile.exists() || !destFile.exists()) {
						abort = false;
						break;
					}
					// Mark as up-to-date if the target file is not newer than the archive.
					else if (tFile.lastModified() <= destFile.lastModified()) {
						abort = true;
					}
				}
			}

			if (abort) {
				handleOutput("All extracts of archive '"+ filename +"' are up-to-date.");
				return;
			}

			// Extract data from URL.
			get = new Get();
			get.setProject(getProject());
			get.setTaskName("GetRepository");
			get.init();
			get.setSrc(url);
			get.setDest(destFile);
			// With timestamps on, Get skips the transfer when the remote copy is not newer than
			// destFile, so the local archive's date can also stay unchanged.
			get.setUseTimestamp(this.useTimestamp);
			get.setVerbose(true);
			get.execute();

			// Create a Pattern Set to extract based on this pattern.
			ps = new PatternSet();
			// Only the named entries are unpacked, so the later moves find just these paths under
			// targetFile.
			for (int i = 0; i < extracts.size(); i++)
			{
				// Get the extract element.
				DepedenciesManagerExtractType extract =
					(DepedenciesManagerExtractType)extracts.get(i);

				// Is the extracted name empty? Then skip it.
				if (extract.getName() == null  ||  "".equals(extract.getName())) continue;

				// Include in Pattern the extract element name.
				PatternSet.NameEntry include = ps.createInclude();
				include.setName( extract.getName());
			}

			// Choose whether Expand or UnTar to extract.
			if(type.startsWith("tar/")){
				untar = new Untar();
				untar.setProject(getProject());
				untar.setTaskName("ExtractRepository");
				untar.init();
				untar.setSrc(destFile);
				untar.setDest(targetFile);
				Untar.UntarCompressionMethod uc = new Untar.UntarCompressionMethod();
				if("tar/gz".equals(type)){
					uc.setValue("gzip");
					untar.setCompression(uc);
				}
				else if("tar/bzip2".equals(type)){
					uc.setValue("bzip2");
					untar.setCompression(uc);
				}
				untar.addPatternset(ps);

				untar.execute();
			}
			else{
				// Extract data from orig tmp dir to target tmp dir.
				expand = new Expand();
				expand.setProject(getProject());
				expand.setTaskName("ExtractRepository");
				expand.init();
				expand.setSrc(destFile);
				expand.setDest(targetFile);
				expand.addPatternset(ps);

				expand.execute();
			}

			// Move extracted data to target dir.
			for (int i = 0; i < extracts.size(); i++)
			{
				File  tFile  = null;
				File  dir    = null;

				// Get the extract element.
				DepedenciesManagerExtractType extract = (DepedenciesManagerExtractType)extracts.get(i);

				if (extract.getName() == null  ||  "".equals(extract.getName())) continue;
				
				// A wildcard name moves every match from the pattern's parent folder into the
				// target folder. A plain name moves one file and may rename it to toName.
				if (extract.getName().indexOf("*") > -1) {
					// Test if the extracted folder exists.
					tFile  = new File(getProject().getBaseDir(), extract.getTarget());
					dir    = (new File(targetFile, extract.getName())).getParentFile();

					// Create folder if not exists.
					if ( !(tFile.exists()) && tFile.isDirectory()) {
						tFile.mkdirs();
					}

					FileSet fileset = new FileSet();
					fileset.setDir(dir);
					// Only the last path part becomes the include, because the FileSet dir already
					// holds the leading folders.
					fileset.setIncludes((new File(extract.getName())).getName());
					fileset.setExcludes(extract.getExcludes());

					Move move = new Move();
					move.setProject(getProject());
					move.setTaskName("MoveExtract");
					move.init();
					move.addFileset(fileset);
					move.setTodir(tFile);
					// Overwrite keeps a re-run from leaving an older copy in the target.
					move.setOverwrite(true);

					move.execute();
				}
				else {

					// Test if the extracted file exists in the target directory.
					tFile  = new File(getProject().getBaseDir(), extract.getTarget()+"/"+(new File(extract.getToName()).getName()));
					if (!tFile.exists()) {
						tFile.getParentFile().mkdirs();
					}

					Move move = new Move();
					move.setProject(getProject());
					move.setTaskName("MoveExtract");
					move.init();
					move.setFile(new File(targetFile, extract.getName()));
					move.setTofile(tFile);
					move.setOverwrite(true);

					move.execute();
				}
			}

		} catch (Exception e) {
			// Any failure while fetching, extracting or moving ends the build with the cause
			// attached.
			throw new BuildException(e.getLocalizedMessage(), e);
		}
	}

}
