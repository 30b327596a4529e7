package de.norrazo.ant.types;

/**
 * 
 * One extract of an archive: the entry to unpack and where it goes.
 * 
 */
public class DepedenciesManagerExtractType {
	/**
	 * The entry name inside the archive, may hold a wildcard.
	 */
	private String name     = "";

	/**
	 * The target folder, relative to the project base directory.
	 */
	private String target   = "";

	/**
	 * The name the extract is renamed to.
	 */
	private String toName   = "";

	/**
	 * The excludes pattern for wildcard extracts.
	 */
	private String excludes = "";

	/*
	 * Accessor methods. 
	 */
	public String getName() {
		// Fields start as empty strings, so a getter returns null only after its setter was given
		// null.
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

}
