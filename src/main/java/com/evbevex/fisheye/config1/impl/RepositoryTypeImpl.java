/*
 * Maps one repository entry of an XML configuration document onto typed Java accessors that read
 * and write straight through the XMLBeans store behind the instance, keeping no values in Java
 * fields besides the QName constants. Most child elements are single and each gets a get, isSet,
 * set, addNew and unset group keyed by its QName. The repeatable hide-dir child gets indexed list
 * methods instead. The unqualified attributes get plain and typed (x-prefixed) getters and
 * setters. Every accessor first takes the document's shared monitor and checks that the object is
 * still attached to its tree, and only then touches the store, so calls on one instance may be
 * made in any order.
 */
package com.evbevex.fisheye.config1.impl;

/**
 * An XML RepositoryType.
 *
 * This is a complex type.
 */
public class RepositoryTypeImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.evbevex.fisheye.config1.RepositoryType
{
    /**
     * Takes the schema type that describes this element's content and hands it to the base class;
     * the store uses that type to decide which Java type each child it creates gets, which is why
     * the casts in the accessors below hold.
     */
    public RepositoryTypeImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }

    /**
     * Every child element name shares the schema's namespace string, so a child written without
     * that namespace, or under another one, matches none of the element accessors below.
     */
    private static final javax.xml.namespace.QName CVS$0 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "cvs");
    private static final javax.xml.namespace.QName SVN$2 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "svn");
    private static final javax.xml.namespace.QName PERFORCE$4 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "perforce");
    private static final javax.xml.namespace.QName GIT$6 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "git");
    private static final javax.xml.namespace.QName CLEARCASE$8 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "clearcase");
    private static final javax.xml.namespace.QName HG$10 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "hg");
    private static final javax.xml.namespace.QName LINKER$12 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "linker");
    private static final javax.xml.namespace.QName ALLOW$14 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "allow");
    /**
     * Only this name is used with indexed, list-style accessors; every other element name is read,
     * replaced and removed at index 0 alone.
     */
    private static final javax.xml.namespace.QName HIDEDIR$16 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "hide-dir");
    private static final javax.xml.namespace.QName TARBALL$18 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "tarball");
    private static final javax.xml.namespace.QName SECURITY$20 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "security");
    private static final javax.xml.namespace.QName TEXTINDEXER$22 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "text-indexer");
    private static final javax.xml.namespace.QName WATCHES$24 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "watches");
    private static final javax.xml.namespace.QName PROPERTIES$26 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "properties");
    private static final javax.xml.namespace.QName COMMITMESSAGESYNTAX$28 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "commit-message-syntax");
    private static final javax.xml.namespace.QName CHANGESETDISCUSSIONS$30 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "changeset-discussions");
    /**
     * Unlike the other element names, this one holds a simple value: it is read either as a
     * BigInteger or as an XmlPositiveInteger rather than as a nested complex type.
     */
    private static final javax.xml.namespace.QName MAXINDEXABLESIZE$32 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "max-indexable-size");
    /**
     * Bound to the same PropertiesType as the properties element but under its own name, so the
     * two children are found, counted and removed independently of each other.
     */
    private static final javax.xml.namespace.QName CHECKOUTATTRIBUTES$34 =
        new javax.xml.namespace.QName("http://www.evbevex.com/fisheye/config-1", "checkout-attributes");
    /**
     * Attribute names use the empty namespace, matching unqualified attributes; an attribute with
     * the same local name in some namespace is a different QName and is not found.
     */
    private static final javax.xml.namespace.QName NAME$36 =
        new javax.xml.namespace.QName("", "name");
    private static final javax.xml.namespace.QName DESCRIPTION$38 =
        new javax.xml.namespace.QName("", "description");
    /**
     * The name and enabled attributes have no isSet or unset methods in this class, so once
     * written they can be changed through it but not removed.
     */
    private static final javax.xml.namespace.QName ENABLED$40 =
        new javax.xml.namespace.QName("", "enabled");
    private static final javax.xml.namespace.QName STOREDIFF$42 =
        new javax.xml.namespace.QName("", "store-diff");
    private static final javax.xml.namespace.QName MANAGED$44 =
        new javax.xml.namespace.QName("", "managed");
    private static final javax.xml.namespace.QName PARENT$46 =
        new javax.xml.namespace.QName("", "parent");
    private static final javax.xml.namespace.QName SHOWCHECKOUTURL$48 =
        new javax.xml.namespace.QName("", "show-checkout-url");


    /**
     * Gets the "cvs" element
     */
    public com.evbevex.fisheye.config1.CvsRepType getCvs()
    {
        // Each accessor locks the monitor shared by the whole document, so another thread cannot
        // change the tree between the find and the add inside a setter, which could otherwise
        // leave two children where one was meant.
        synchronized (monitor())
        {
            // Throws when this object has been cut out of its document, for example after its
            // parent removed it, rather than reading or writing a store that no longer belongs to
            // any tree.
            check_orphaned();
            com.evbevex.fisheye.config1.CvsRepType target = null;
            // Returns the first cvs child, index 0, or null; if several cvs children exist, as
            // after repeated addNewCvs calls, only the first is ever returned here.
            target = (com.evbevex.fisheye.config1.CvsRepType) get_store().find_element_user(CVS$0, 0);
            if (target == null)
            {
                // Absence is reported as null rather than as an empty placeholder, so callers must
                // test isSetCvs or the result before dereferencing it.
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "cvs" element
     */
    public boolean isSetCvs()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts rather than finds, so the answer is true for one or more children: after two
            // addNewCvs calls and one unsetCvs, the count is 1 and this still returns true.
            return get_store().count_elements(CVS$0) != 0;
        }
    }

    /**
     * Sets the "cvs" element
     */
    public void setCvs(com.evbevex.fisheye.config1.CvsRepType cvs)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.CvsRepType target = null;
            target = (com.evbevex.fisheye.config1.CvsRepType) get_store().find_element_user(CVS$0, 0);
            // The existing child is reused when present, so repeated calls overwrite the first cvs
            // element; only when none exists is a new one appended before the copy.
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.CvsRepType) get_store().add_element_user(CVS$0);
            }
            // XmlObject.set copies the argument's content into the stored child, so the caller's
            // object stays separate and later edits to it do not reach this document.
            target.set(cvs);
        }
    }

    /**
     * Appends and returns a new empty "cvs" element
     */
    public com.evbevex.fisheye.config1.CvsRepType addNewCvs()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.CvsRepType target = null;
            // Appends without looking for an existing child: calling this while isSetCvs is true
            // leaves two cvs elements, and the single-child getters keep working on the first. The
            // returned object is live, so filling it in edits the document directly.
            target = (com.evbevex.fisheye.config1.CvsRepType) get_store().add_element_user(CVS$0);
            return target;
        }
    }

    /**
     * Unsets the "cvs" element
     */
    public void unsetCvs()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes only the child at index 0; with two cvs elements, one call leaves the second
            // in place, and getCvs then returns that one.
            get_store().remove_element(CVS$0, 0);
        }
    }

    /**
     * Gets the "svn" element
     */
    public com.evbevex.fisheye.config1.SvnRepType getSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.SvnRepType target = null;
            // Same first-match lookup as getCvs; this class puts no rule on how many
            // version-control children are present, so an svn child can sit beside cvs or git
            // children.
            target = (com.evbevex.fisheye.config1.SvnRepType) get_store().find_element_user(SVN$2, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "svn" element
     */
    public boolean isSetSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Looks only at svn children; it says nothing about whether another version-control
            // child is also set.
            return get_store().count_elements(SVN$2) != 0;
        }
    }

    /**
     * Sets the "svn" element
     */
    public void setSvn(com.evbevex.fisheye.config1.SvnRepType svn)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.SvnRepType target = null;
            target = (com.evbevex.fisheye.config1.SvnRepType) get_store().find_element_user(SVN$2, 0);
            if (target == null)
            {
                // Reached only when no svn child exists, so this append happens at most once per
                // call and the set below always has a target.
                target = (com.evbevex.fisheye.config1.SvnRepType) get_store().add_element_user(SVN$2);
            }
            target.set(svn);
        }
    }

    /**
     * Appends and returns a new empty "svn" element
     */
    public com.evbevex.fisheye.config1.SvnRepType addNewSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.SvnRepType target = null;
            // The new element starts empty and is returned attached, so the caller fills it in
            // place instead of building a separate object and passing it to setSvn.
            target = (com.evbevex.fisheye.config1.SvnRepType) get_store().add_element_user(SVN$2);
            return target;
        }
    }

    /**
     * Unsets the "svn" element
     */
    public void unsetSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // As with the other single children, only index 0 is removed; any extra svn children
            // added by addNewSvn stay.
            get_store().remove_element(SVN$2, 0);
        }
    }

    /**
     * Gets the "perforce" element
     */
    public com.evbevex.fisheye.config1.P4RepType getPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.P4RepType target = null;
            // The cast relies on the store having built the child from the schema type for
            // perforce; the field holds P4RepType, not a type named after the element.
            target = (com.evbevex.fisheye.config1.P4RepType) get_store().find_element_user(PERFORCE$4, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "perforce" element
     */
    public boolean isSetPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(PERFORCE$4) != 0;
        }
    }

    /**
     * Sets the "perforce" element
     */
    public void setPerforce(com.evbevex.fisheye.config1.P4RepType perforce)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.P4RepType target = null;
            target = (com.evbevex.fisheye.config1.P4RepType) get_store().find_element_user(PERFORCE$4, 0);
            if (target == null)
            {
                // Creating the child before the copy means setPerforce works both when the element
                // is missing and when it already exists, with the same result either way.
                target = (com.evbevex.fisheye.config1.P4RepType) get_store().add_element_user(PERFORCE$4);
            }
            target.set(perforce);
        }
    }

    /**
     * Appends and returns a new empty "perforce" element
     */
    public com.evbevex.fisheye.config1.P4RepType addNewPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.P4RepType target = null;
            target = (com.evbevex.fisheye.config1.P4RepType) get_store().add_element_user(PERFORCE$4);
            return target;
        }
    }

    /**
     * Unsets the "perforce" element
     */
    public void unsetPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(PERFORCE$4, 0);
        }
    }

    /**
     * Gets the "git" element
     */
    public com.evbevex.fisheye.config1.GitRepType getGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.GitRepType target = null;
            // A null result here means no git child at all; an empty but present git element is
            // returned as a non-null object.
            target = (com.evbevex.fisheye.config1.GitRepType) get_store().find_element_user(GIT$6, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "git" element
     */
    public boolean isSetGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(GIT$6) != 0;
        }
    }

    /**
     * Sets the "git" element
     */
    public void setGit(com.evbevex.fisheye.config1.GitRepType git)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.GitRepType target = null;
            target = (com.evbevex.fisheye.config1.GitRepType) get_store().find_element_user(GIT$6, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.GitRepType) get_store().add_element_user(GIT$6);
            }
            // Copies the argument into whichever git child the find or add produced, so one call
            // always leaves at least one git child in the document.
            target.set(git);
        }
    }

    /**
     * Appends and returns a new empty "git" element
     */
    public com.evbevex.fisheye.config1.GitRepType addNewGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.GitRepType target = null;
            target = (com.evbevex.fisheye.config1.GitRepType) get_store().add_element_user(GIT$6);
            return target;
        }
    }

    /**
     * Unsets the "git" element
     */
    public void unsetGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After this, getGit returns null unless more than one git child existed before the
            // call.
            get_store().remove_element(GIT$6, 0);
        }
    }

    /**
     * Gets the "clearcase" element
     */
    public com.evbevex.fisheye.config1.ClearcaseRepType getClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ClearcaseRepType target = null;
            // Same index-0 lookup; the result is typed as ClearcaseRepType, so callers reach the
            // clearcase settings without any casting of their own.
            target = (com.evbevex.fisheye.config1.ClearcaseRepType) get_store().find_element_user(CLEARCASE$8, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "clearcase" element
     */
    public boolean isSetClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(CLEARCASE$8) != 0;
        }
    }

    /**
     * Sets the "clearcase" element
     */
    public void setClearcase(com.evbevex.fisheye.config1.ClearcaseRepType clearcase)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ClearcaseRepType target = null;
            target = (com.evbevex.fisheye.config1.ClearcaseRepType) get_store().find_element_user(CLEARCASE$8, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.ClearcaseRepType) get_store().add_element_user(CLEARCASE$8);
            }
            target.set(clearcase);
        }
    }

    /**
     * Appends and returns a new empty "clearcase" element
     */
    public com.evbevex.fisheye.config1.ClearcaseRepType addNewClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ClearcaseRepType target = null;
            // Adds another clearcase element even when one exists; prefer setClearcase when
            // exactly one child is wanted.
            target = (com.evbevex.fisheye.config1.ClearcaseRepType) get_store().add_element_user(CLEARCASE$8);
            return target;
        }
    }

    /**
     * Unsets the "clearcase" element
     */
    public void unsetClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(CLEARCASE$8, 0);
        }
    }

    /**
     * Gets the "hg" element
     */
    public com.evbevex.fisheye.config1.HgRepType getHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HgRepType target = null;
            // Same first-child lookup as the other version-control getters, returning the child
            // typed as HgRepType or null.
            target = (com.evbevex.fisheye.config1.HgRepType) get_store().find_element_user(HG$10, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "hg" element
     */
    public boolean isSetHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(HG$10) != 0;
        }
    }

    /**
     * Sets the "hg" element
     */
    public void setHg(com.evbevex.fisheye.config1.HgRepType hg)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HgRepType target = null;
            target = (com.evbevex.fisheye.config1.HgRepType) get_store().find_element_user(HG$10, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.HgRepType) get_store().add_element_user(HG$10);
            }
            // Overwrites the content of the first hg child with a copy of the argument; the
            // argument object itself is not placed in the tree.
            target.set(hg);
        }
    }

    /**
     * Appends and returns a new empty "hg" element
     */
    public com.evbevex.fisheye.config1.HgRepType addNewHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HgRepType target = null;
            target = (com.evbevex.fisheye.config1.HgRepType) get_store().add_element_user(HG$10);
            return target;
        }
    }

    /**
     * Unsets the "hg" element
     */
    public void unsetHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(HG$10, 0);
        }
    }

    /**
     * Gets the "linker" element
     */
    public com.evbevex.fisheye.config1.LinkerType getLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.LinkerType target = null;
            // The linker child is looked up the same way as the version-control children, so its
            // presence is independent of which of them are set.
            target = (com.evbevex.fisheye.config1.LinkerType) get_store().find_element_user(LINKER$12, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "linker" element
     */
    public boolean isSetLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(LINKER$12) != 0;
        }
    }

    /**
     * Sets the "linker" element
     */
    public void setLinker(com.evbevex.fisheye.config1.LinkerType linker)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.LinkerType target = null;
            target = (com.evbevex.fisheye.config1.LinkerType) get_store().find_element_user(LINKER$12, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.LinkerType) get_store().add_element_user(LINKER$12);
            }
            // Reuses or creates the first linker child, then copies the given value into it; other
            // linker children, if any, keep their content.
            target.set(linker);
        }
    }

    /**
     * Appends and returns a new empty "linker" element
     */
    public com.evbevex.fisheye.config1.LinkerType addNewLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.LinkerType target = null;
            target = (com.evbevex.fisheye.config1.LinkerType) get_store().add_element_user(LINKER$12);
            return target;
        }
    }

    /**
     * Unsets the "linker" element
     */
    public void unsetLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(LINKER$12, 0);
        }
    }

    /**
     * Gets the "allow" element
     */
    public com.evbevex.fisheye.config1.AllowType getAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.AllowType target = null;
            // Returns the first allow child or null; an empty allow element still counts as
            // present.
            target = (com.evbevex.fisheye.config1.AllowType) get_store().find_element_user(ALLOW$14, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "allow" element
     */
    public boolean isSetAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(ALLOW$14) != 0;
        }
    }

    /**
     * Sets the "allow" element
     */
    public void setAllow(com.evbevex.fisheye.config1.AllowType allow)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.AllowType target = null;
            target = (com.evbevex.fisheye.config1.AllowType) get_store().find_element_user(ALLOW$14, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.AllowType) get_store().add_element_user(ALLOW$14);
            }
            // The copy replaces the whole content of the existing allow child rather than merging
            // into it.
            target.set(allow);
        }
    }

    /**
     * Appends and returns a new empty "allow" element
     */
    public com.evbevex.fisheye.config1.AllowType addNewAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.AllowType target = null;
            target = (com.evbevex.fisheye.config1.AllowType) get_store().add_element_user(ALLOW$14);
            return target;
        }
    }

    /**
     * Unsets the "allow" element
     */
    public void unsetAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(ALLOW$14, 0);
        }
    }

    /**
     * Gets array of all "hide-dir" elements
     */
    public com.evbevex.fisheye.config1.HideDirType[] getHideDirArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Collects every hide-dir child in document order into a raw list, then copies it into
            // a typed array sized to the count; with no children the result is an empty array,
            // never null, and the array is a snapshot that later adds or removals do not change.
            java.util.List targetList = new java.util.ArrayList();
            get_store().find_all_element_users(HIDEDIR$16, targetList);
            com.evbevex.fisheye.config1.HideDirType[] result = new com.evbevex.fisheye.config1.HideDirType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "hide-dir" element
     */
    public com.evbevex.fisheye.config1.HideDirType getHideDirArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HideDirType target = null;
            // Index is zero-based: with three hide-dir children, i = 2 returns the last one and i
            // = 3 finds nothing.
            target = (com.evbevex.fisheye.config1.HideDirType) get_store().find_element_user(HIDEDIR$16, i);
            if (target == null)
            {
                // A missing index raises IndexOutOfBoundsException rather than returning null,
                // unlike the single-child getters, so bound i by sizeOfHideDirArray first.
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }

    /**
     * Returns number of "hide-dir" element
     */
    public int sizeOfHideDirArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // This count bounds the indexed getter and setter: valid indexes run from 0 to this
            // value minus one.
            return get_store().count_elements(HIDEDIR$16);
        }
    }

    /**
     * Sets array of all "hide-dir" element
     */
    public void setHideDirArray(com.evbevex.fisheye.config1.HideDirType[] hideDirArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // arraySetterHelper makes the hide-dir list match the array: with four existing
            // children and a two-item array, two are overwritten with copies of the items and two
            // are removed.
            arraySetterHelper(hideDirArray, HIDEDIR$16);
        }
    }

    /**
     * Sets ith "hide-dir" element
     */
    public void setHideDirArray(int i, com.evbevex.fisheye.config1.HideDirType hideDir)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HideDirType target = null;
            // Only an existing position is overwritten and nothing is appended: on an empty list,
            // i = 0 already throws, so grow the list with addNewHideDir or insertNewHideDir.
            target = (com.evbevex.fisheye.config1.HideDirType) get_store().find_element_user(HIDEDIR$16, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Copies the given value into the found child; the element keeps its position in the
            // list.
            target.set(hideDir);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "hide-dir" element
     */
    public com.evbevex.fisheye.config1.HideDirType insertNewHideDir(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HideDirType target = null;
            // The new empty element becomes the ith hide-dir and pushes the one there up by one:
            // with children A and B, inserting at 1 gives A, new, B.
            target = (com.evbevex.fisheye.config1.HideDirType) get_store().insert_element_user(HIDEDIR$16, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "hide-dir" element
     */
    public com.evbevex.fisheye.config1.HideDirType addNewHideDir()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.HideDirType target = null;
            // Appends after the current last hide-dir, so the new element's index equals the
            // sizeOfHideDirArray value from just before the call.
            target = (com.evbevex.fisheye.config1.HideDirType) get_store().add_element_user(HIDEDIR$16);
            return target;
        }
    }

    /**
     * Removes the ith "hide-dir" element
     */
    public void removeHideDir(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Later hide-dir children shift down by one, so remove by index from highest to
            // lowest: from A, B, C, removing 0 and then 1 deletes A and C, not A and B.
            get_store().remove_element(HIDEDIR$16, i);
        }
    }

    /**
     * Gets the "tarball" element
     */
    public com.evbevex.fisheye.config1.TarballType getTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TarballType target = null;
            // Returns the first tarball child or null; presence alone does not mean any setting
            // inside it is filled in.
            target = (com.evbevex.fisheye.config1.TarballType) get_store().find_element_user(TARBALL$18, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "tarball" element
     */
    public boolean isSetTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(TARBALL$18) != 0;
        }
    }

    /**
     * Sets the "tarball" element
     */
    public void setTarball(com.evbevex.fisheye.config1.TarballType tarball)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TarballType target = null;
            target = (com.evbevex.fisheye.config1.TarballType) get_store().find_element_user(TARBALL$18, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.TarballType) get_store().add_element_user(TARBALL$18);
            }
            // Creates the tarball child when missing, then copies the argument's content into it.
            target.set(tarball);
        }
    }

    /**
     * Appends and returns a new empty "tarball" element
     */
    public com.evbevex.fisheye.config1.TarballType addNewTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TarballType target = null;
            target = (com.evbevex.fisheye.config1.TarballType) get_store().add_element_user(TARBALL$18);
            return target;
        }
    }

    /**
     * Unsets the "tarball" element
     */
    public void unsetTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(TARBALL$18, 0);
        }
    }

    /**
     * Gets the "security" element
     */
    public com.evbevex.fisheye.config1.RepSecurityType getSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.RepSecurityType target = null;
            // The security child is reached as RepSecurityType; null means the entry has no
            // security element of its own.
            target = (com.evbevex.fisheye.config1.RepSecurityType) get_store().find_element_user(SECURITY$20, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "security" element
     */
    public boolean isSetSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(SECURITY$20) != 0;
        }
    }

    /**
     * Sets the "security" element
     */
    public void setSecurity(com.evbevex.fisheye.config1.RepSecurityType security)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.RepSecurityType target = null;
            target = (com.evbevex.fisheye.config1.RepSecurityType) get_store().find_element_user(SECURITY$20, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.RepSecurityType) get_store().add_element_user(SECURITY$20);
            }
            target.set(security);
        }
    }

    /**
     * Appends and returns a new empty "security" element
     */
    public com.evbevex.fisheye.config1.RepSecurityType addNewSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.RepSecurityType target = null;
            // Appends a fresh empty security element and returns it live; calling it twice leaves
            // two, and only the first is seen by getSecurity.
            target = (com.evbevex.fisheye.config1.RepSecurityType) get_store().add_element_user(SECURITY$20);
            return target;
        }
    }

    /**
     * Unsets the "security" element
     */
    public void unsetSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(SECURITY$20, 0);
        }
    }

    /**
     * Gets the "text-indexer" element
     */
    public com.evbevex.fisheye.config1.TextIndexerType getTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TextIndexerType target = null;
            // Same index-0 lookup, returning the text-indexer child typed as TextIndexerType or
            // null.
            target = (com.evbevex.fisheye.config1.TextIndexerType) get_store().find_element_user(TEXTINDEXER$22, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "text-indexer" element
     */
    public boolean isSetTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(TEXTINDEXER$22) != 0;
        }
    }

    /**
     * Sets the "text-indexer" element
     */
    public void setTextIndexer(com.evbevex.fisheye.config1.TextIndexerType textIndexer)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TextIndexerType target = null;
            target = (com.evbevex.fisheye.config1.TextIndexerType) get_store().find_element_user(TEXTINDEXER$22, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.TextIndexerType) get_store().add_element_user(TEXTINDEXER$22);
            }
            target.set(textIndexer);
        }
    }

    /**
     * Appends and returns a new empty "text-indexer" element
     */
    public com.evbevex.fisheye.config1.TextIndexerType addNewTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.TextIndexerType target = null;
            target = (com.evbevex.fisheye.config1.TextIndexerType) get_store().add_element_user(TEXTINDEXER$22);
            return target;
        }
    }

    /**
     * Unsets the "text-indexer" element
     */
    public void unsetTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(TEXTINDEXER$22, 0);
        }
    }

    /**
     * Gets the "watches" element
     */
    public com.evbevex.fisheye.config1.WatchType getWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.WatchType target = null;
            // The watches element is a single child typed as WatchType; its own contents, not this
            // class, hold any list inside it.
            target = (com.evbevex.fisheye.config1.WatchType) get_store().find_element_user(WATCHES$24, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "watches" element
     */
    public boolean isSetWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(WATCHES$24) != 0;
        }
    }

    /**
     * Sets the "watches" element
     */
    public void setWatches(com.evbevex.fisheye.config1.WatchType watches)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.WatchType target = null;
            target = (com.evbevex.fisheye.config1.WatchType) get_store().find_element_user(WATCHES$24, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.WatchType) get_store().add_element_user(WATCHES$24);
            }
            // Overwrites the first watches child with a copy of the argument, creating that child
            // first if none exists.
            target.set(watches);
        }
    }

    /**
     * Appends and returns a new empty "watches" element
     */
    public com.evbevex.fisheye.config1.WatchType addNewWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.WatchType target = null;
            target = (com.evbevex.fisheye.config1.WatchType) get_store().add_element_user(WATCHES$24);
            return target;
        }
    }

    /**
     * Unsets the "watches" element
     */
    public void unsetWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(WATCHES$24, 0);
        }
    }

    /**
     * Gets the "properties" element
     */
    public com.evbevex.fisheye.config1.PropertiesType getProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            // This returns the child named properties only; the checkout-attributes child of the
            // same type is a separate element with its own accessors.
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().find_element_user(PROPERTIES$26, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "properties" element
     */
    public boolean isSetProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(PROPERTIES$26) != 0;
        }
    }

    /**
     * Sets the "properties" element
     */
    public void setProperties(com.evbevex.fisheye.config1.PropertiesType properties)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().find_element_user(PROPERTIES$26, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.PropertiesType) get_store().add_element_user(PROPERTIES$26);
            }
            target.set(properties);
        }
    }

    /**
     * Appends and returns a new empty "properties" element
     */
    public com.evbevex.fisheye.config1.PropertiesType addNewProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().add_element_user(PROPERTIES$26);
            return target;
        }
    }

    /**
     * Unsets the "properties" element
     */
    public void unsetProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(PROPERTIES$26, 0);
        }
    }

    /**
     * Gets the "commit-message-syntax" element
     */
    public com.evbevex.fisheye.config1.CommitMessageSyntaxType getCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.CommitMessageSyntaxType target = null;
            // Same first-match lookup, returning the commit-message-syntax child or null.
            target = (com.evbevex.fisheye.config1.CommitMessageSyntaxType) get_store().find_element_user(COMMITMESSAGESYNTAX$28, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "commit-message-syntax" element
     */
    public boolean isSetCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(COMMITMESSAGESYNTAX$28) != 0;
        }
    }

    /**
     * Sets the "commit-message-syntax" element
     */
    public void setCommitMessageSyntax(com.evbevex.fisheye.config1.CommitMessageSyntaxType commitMessageSyntax)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.CommitMessageSyntaxType target = null;
            target = (com.evbevex.fisheye.config1.CommitMessageSyntaxType) get_store().find_element_user(COMMITMESSAGESYNTAX$28, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.CommitMessageSyntaxType) get_store().add_element_user(COMMITMESSAGESYNTAX$28);
            }
            target.set(commitMessageSyntax);
        }
    }

    /**
     * Appends and returns a new empty "commit-message-syntax" element
     */
    public com.evbevex.fisheye.config1.CommitMessageSyntaxType addNewCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.CommitMessageSyntaxType target = null;
            target = (com.evbevex.fisheye.config1.CommitMessageSyntaxType) get_store().add_element_user(COMMITMESSAGESYNTAX$28);
            return target;
        }
    }

    /**
     * Unsets the "commit-message-syntax" element
     */
    public void unsetCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(COMMITMESSAGESYNTAX$28, 0);
        }
    }

    /**
     * Gets the "changeset-discussions" element
     */
    public com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType getChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType target = null;
            // Returns the changeset-discussions child as ChangesetDiscussionsSettingsType, or null
            // when the entry has none.
            target = (com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType) get_store().find_element_user(CHANGESETDISCUSSIONS$30, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "changeset-discussions" element
     */
    public boolean isSetChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(CHANGESETDISCUSSIONS$30) != 0;
        }
    }

    /**
     * Sets the "changeset-discussions" element
     */
    public void setChangesetDiscussions(com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType changesetDiscussions)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType target = null;
            target = (com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType) get_store().find_element_user(CHANGESETDISCUSSIONS$30, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType) get_store().add_element_user(CHANGESETDISCUSSIONS$30);
            }
            // Copies the given settings into the first changeset-discussions child, creating it
            // first when missing.
            target.set(changesetDiscussions);
        }
    }

    /**
     * Appends and returns a new empty "changeset-discussions" element
     */
    public com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType addNewChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType target = null;
            target = (com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType) get_store().add_element_user(CHANGESETDISCUSSIONS$30);
            return target;
        }
    }

    /**
     * Unsets the "changeset-discussions" element
     */
    public void unsetChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(CHANGESETDISCUSSIONS$30, 0);
        }
    }

    /**
     * Gets the "max-indexable-size" element
     */
    public java.math.BigInteger getMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Read through SimpleValue so the element's text can be converted; a missing element
            // yields null rather than a number.
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(MAXINDEXABLESIZE$32, 0);
            if (target == null)
            {
                return null;
            }
            // BigInteger keeps the full value, so a size larger than a long can hold still comes
            // back exactly.
            return target.getBigIntegerValue();
        }
    }

    /**
     * Gets (as xml) the "max-indexable-size" element
     */
    public org.apache.xmlbeans.XmlPositiveInteger xgetMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlPositiveInteger target = null;
            // Returns the typed XML value itself, or null when absent, without converting it, so
            // the raw content can be inspected before reading it as a number.
            target = (org.apache.xmlbeans.XmlPositiveInteger) get_store().find_element_user(MAXINDEXABLESIZE$32, 0);
            return target;
        }
    }

    /**
     * True if has "max-indexable-size" element
     */
    public boolean isSetMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // True when at least one max-indexable-size element exists; the getter then reads the
            // first of them.
            return get_store().count_elements(MAXINDEXABLESIZE$32) != 0;
        }
    }

    /**
     * Sets the "max-indexable-size" element
     */
    public void setMaxIndexableSize(java.math.BigInteger max_indexable_size)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_element_user(MAXINDEXABLESIZE$32, 0);
            if (target == null)
            {
                // Creates the element when missing so the value has a place to go; an existing
                // element is reused and its text replaced.
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_element_user(MAXINDEXABLESIZE$32);
            }
            // Converts the BigInteger to the element's text through SimpleValue, the plain
            // counterpart of xsetMaxIndexableSize.
            target.setBigIntegerValue(max_indexable_size);
        }
    }

    /**
     * Sets (as xml) the "max-indexable-size" element
     */
    public void xsetMaxIndexableSize(org.apache.xmlbeans.XmlPositiveInteger max_indexable_size)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlPositiveInteger target = null;
            target = (org.apache.xmlbeans.XmlPositiveInteger) get_store().find_element_user(MAXINDEXABLESIZE$32, 0);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlPositiveInteger) get_store().add_element_user(MAXINDEXABLESIZE$32);
            }
            // Copies the typed value into the first max-indexable-size element, created first if
            // it was absent.
            target.set(max_indexable_size);
        }
    }

    /**
     * Unsets the "max-indexable-size" element
     */
    public void unsetMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // After removal, getMaxIndexableSize returns null and xgetMaxIndexableSize returns
            // null as well.
            get_store().remove_element(MAXINDEXABLESIZE$32, 0);
        }
    }

    /**
     * Gets the "checkout-attributes" element
     */
    public com.evbevex.fisheye.config1.PropertiesType getCheckoutAttributes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            // Same type as getProperties returns, but a different child: this one is found under
            // the checkout-attributes name.
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().find_element_user(CHECKOUTATTRIBUTES$34, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }

    /**
     * True if has "checkout-attributes" element
     */
    public boolean isSetCheckoutAttributes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(CHECKOUTATTRIBUTES$34) != 0;
        }
    }

    /**
     * Sets the "checkout-attributes" element
     */
    public void setCheckoutAttributes(com.evbevex.fisheye.config1.PropertiesType checkoutAttributes)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().find_element_user(CHECKOUTATTRIBUTES$34, 0);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.PropertiesType) get_store().add_element_user(CHECKOUTATTRIBUTES$34);
            }
            // Copies into the checkout-attributes child only; the properties child is not touched
            // even though both share PropertiesType.
            target.set(checkoutAttributes);
        }
    }

    /**
     * Appends and returns a new empty "checkout-attributes" element
     */
    public com.evbevex.fisheye.config1.PropertiesType addNewCheckoutAttributes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.PropertiesType target = null;
            // Appends a new empty checkout-attributes element and returns it live for the caller
            // to fill in.
            target = (com.evbevex.fisheye.config1.PropertiesType) get_store().add_element_user(CHECKOUTATTRIBUTES$34);
            return target;
        }
    }

    /**
     * Unsets the "checkout-attributes" element
     */
    public void unsetCheckoutAttributes()
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(CHECKOUTATTRIBUTES$34, 0);
        }
    }

    /**
     * Gets the "name" attribute
     */
    public java.lang.String getName()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            // Attributes are found by QName alone, with no index, since an element carries at most
            // one attribute of a given name.
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(NAME$36);
            if (target == null)
            {
                // Returns null for a missing name, and this class has no isSetName, so testing the
                // result for null is how a caller tells.
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "name" attribute
     */
    public com.evbevex.fisheye.config1.Repname xgetName()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.Repname target = null;
            // Cast to Repname, the schema type of this attribute, giving access to its typed value
            // rather than plain text.
            target = (com.evbevex.fisheye.config1.Repname) get_store().find_attribute_user(NAME$36);
            return target;
        }
    }

    /**
     * Sets the "name" attribute
     */
    public void setName(java.lang.String name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(NAME$36);
            if (target == null)
            {
                // The attribute is created only when the lookup found none, so the name is written
                // once and then updated in place on later calls.
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(NAME$36);
            }
            target.setStringValue(name);
        }
    }

    /**
     * Sets (as xml) the "name" attribute
     */
    public void xsetName(com.evbevex.fisheye.config1.Repname name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.evbevex.fisheye.config1.Repname target = null;
            target = (com.evbevex.fisheye.config1.Repname) get_store().find_attribute_user(NAME$36);
            if (target == null)
            {
                target = (com.evbevex.fisheye.config1.Repname) get_store().add_attribute_user(NAME$36);
            }
            // Copies the typed Repname value into the attribute, creating the attribute first if
            // it was missing.
            target.set(name);
        }
    }

    /**
     * Gets the "description" attribute
     */
    public java.lang.String getDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(DESCRIPTION$38);
            if (target == null)
            {
                // A missing description reads as null, which is different from an empty
                // description, for which the attribute exists with empty text.
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "description" attribute
     */
    public org.apache.xmlbeans.XmlString xgetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            // Returns the typed attribute, or null when absent, without converting it to a Java
            // string.
            target = (org.apache.xmlbeans.XmlString) get_store().find_attribute_user(DESCRIPTION$38);
            return target;
        }
    }

    /**
     * True if has "description" attribute
     */
    public boolean isSetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Tests presence rather than content, so an attribute with empty text still counts as
            // set.
            return get_store().find_attribute_user(DESCRIPTION$38) != null;
        }
    }

    /**
     * Sets the "description" attribute
     */
    public void setDescription(java.lang.String description)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(DESCRIPTION$38);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(DESCRIPTION$38);
            }
            // Writes the text into the existing attribute, or into a new one when the lookup came
            // back empty.
            target.setStringValue(description);
        }
    }

    /**
     * Sets (as xml) the "description" attribute
     */
    public void xsetDescription(org.apache.xmlbeans.XmlString description)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString) get_store().find_attribute_user(DESCRIPTION$38);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString) get_store().add_attribute_user(DESCRIPTION$38);
            }
            target.set(description);
        }
    }

    /**
     * Unsets the "description" attribute
     */
    public void unsetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes the attribute; getDescription then returns null and isSetDescription returns
            // false.
            get_store().remove_attribute(DESCRIPTION$38);
        }
    }

    /**
     * Gets the "enabled" attribute
     */
    public boolean getEnabled()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(ENABLED$40);
            if (target == null)
            {
                // A missing enabled attribute reads as false, so false here can mean either an
                // explicit false or no attribute at all; xgetEnabled returns null in the second
                // case.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "enabled" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetEnabled()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(ENABLED$40);
            // The only way in this class to tell a missing enabled attribute from one set to
            // false, since there is no isSetEnabled.
            return target;
        }
    }

    /**
     * Sets the "enabled" attribute
     */
    public void setEnabled(boolean enabled)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(ENABLED$40);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(ENABLED$40);
            }
            // Writes the attribute even when it was missing, and with no unsetEnabled in this
            // class it stays in the document from then on.
            target.setBooleanValue(enabled);
        }
    }

    /**
     * Sets (as xml) the "enabled" attribute
     */
    public void xsetEnabled(org.apache.xmlbeans.XmlBoolean enabled)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(ENABLED$40);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(ENABLED$40);
            }
            // Copies the XmlBoolean value into the attribute, creating it first if it was absent.
            target.set(enabled);
        }
    }

    /**
     * Gets the "store-diff" attribute
     */
    public boolean getStoreDiff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(STOREDIFF$42);
            if (target == null)
            {
                // As with enabled, a missing store-diff reads as false; here isSetStoreDiff can
                // separate that case from an explicit false.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "store-diff" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetStoreDiff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(STOREDIFF$42);
            return target;
        }
    }

    /**
     * True if has "store-diff" attribute
     */
    public boolean isSetStoreDiff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // True only when the attribute exists, whatever its value; a store-diff of false still
            // counts as set.
            return get_store().find_attribute_user(STOREDIFF$42) != null;
        }
    }

    /**
     * Sets the "store-diff" attribute
     */
    public void setStoreDiff(boolean storeDiff)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(STOREDIFF$42);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(STOREDIFF$42);
            }
            // After this call isSetStoreDiff is true even when the value written is false.
            target.setBooleanValue(storeDiff);
        }
    }

    /**
     * Sets (as xml) the "store-diff" attribute
     */
    public void xsetStoreDiff(org.apache.xmlbeans.XmlBoolean storeDiff)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(STOREDIFF$42);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(STOREDIFF$42);
            }
            target.set(storeDiff);
        }
    }

    /**
     * Unsets the "store-diff" attribute
     */
    public void unsetStoreDiff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes the attribute, after which getStoreDiff falls back to false and
            // xgetStoreDiff returns null.
            get_store().remove_attribute(STOREDIFF$42);
        }
    }

    /**
     * Gets the "managed" attribute
     */
    public boolean getManaged()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(MANAGED$44);
            if (target == null)
            {
                // A missing managed attribute reads as false, the same result as an explicit
                // false; isSetManaged tells the two apart.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "managed" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetManaged()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(MANAGED$44);
            return target;
        }
    }

    /**
     * True if has "managed" attribute
     */
    public boolean isSetManaged()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Presence check on the attribute itself, independent of its boolean value.
            return get_store().find_attribute_user(MANAGED$44) != null;
        }
    }

    /**
     * Sets the "managed" attribute
     */
    public void setManaged(boolean managed)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(MANAGED$44);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(MANAGED$44);
            }
            // Creates the attribute if needed, then stores the boolean as its text.
            target.setBooleanValue(managed);
        }
    }

    /**
     * Sets (as xml) the "managed" attribute
     */
    public void xsetManaged(org.apache.xmlbeans.XmlBoolean managed)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(MANAGED$44);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(MANAGED$44);
            }
            target.set(managed);
        }
    }

    /**
     * Unsets the "managed" attribute
     */
    public void unsetManaged()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes managed entirely, so getManaged returns false and isSetManaged returns false
            // afterwards.
            get_store().remove_attribute(MANAGED$44);
        }
    }

    /**
     * Gets the "parent" attribute
     */
    public java.lang.String getParent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(PARENT$46);
            if (target == null)
            {
                // parent is read as plain text; nothing in this class looks up a repository entry
                // by that value.
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "parent" attribute
     */
    public org.apache.xmlbeans.XmlString xgetParent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString) get_store().find_attribute_user(PARENT$46);
            return target;
        }
    }

    /**
     * True if has "parent" attribute
     */
    public boolean isSetParent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // True when the parent attribute exists, even if its text is empty.
            return get_store().find_attribute_user(PARENT$46) != null;
        }
    }

    /**
     * Sets the "parent" attribute
     */
    public void setParent(java.lang.String parent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(PARENT$46);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(PARENT$46);
            }
            // Writes the text into the existing parent attribute or into a newly added one.
            target.setStringValue(parent);
        }
    }

    /**
     * Sets (as xml) the "parent" attribute
     */
    public void xsetParent(org.apache.xmlbeans.XmlString parent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlString target = null;
            target = (org.apache.xmlbeans.XmlString) get_store().find_attribute_user(PARENT$46);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlString) get_store().add_attribute_user(PARENT$46);
            }
            target.set(parent);
        }
    }

    /**
     * Unsets the "parent" attribute
     */
    public void unsetParent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes the attribute; getParent then returns null.
            get_store().remove_attribute(PARENT$46);
        }
    }

    /**
     * Gets the "show-checkout-url" attribute
     */
    public boolean getShowCheckoutUrl()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(SHOWCHECKOUTURL$48);
            if (target == null)
            {
                // A missing show-checkout-url reads as false; use isSetShowCheckoutUrl or
                // xgetShowCheckoutUrl to tell absence from an explicit false.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "show-checkout-url" attribute
     */
    public org.apache.xmlbeans.XmlBoolean xgetShowCheckoutUrl()
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(SHOWCHECKOUTURL$48);
            return target;
        }
    }

    /**
     * True if has "show-checkout-url" attribute
     */
    public boolean isSetShowCheckoutUrl()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Presence test only: an attribute holding false still makes this return true.
            return get_store().find_attribute_user(SHOWCHECKOUTURL$48) != null;
        }
    }

    /**
     * Sets the "show-checkout-url" attribute
     */
    public void setShowCheckoutUrl(boolean showCheckoutUrl)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.SimpleValue target = null;
            target = (org.apache.xmlbeans.SimpleValue) get_store().find_attribute_user(SHOWCHECKOUTURL$48);
            if (target == null)
            {
                target = (org.apache.xmlbeans.SimpleValue) get_store().add_attribute_user(SHOWCHECKOUTURL$48);
            }
            // Writes the boolean as the attribute's text, adding the attribute first when it is
            // missing.
            target.setBooleanValue(showCheckoutUrl);
        }
    }

    /**
     * Sets (as xml) the "show-checkout-url" attribute
     */
    public void xsetShowCheckoutUrl(org.apache.xmlbeans.XmlBoolean showCheckoutUrl)
    {
        synchronized (monitor())
        {
            check_orphaned();
            org.apache.xmlbeans.XmlBoolean target = null;
            target = (org.apache.xmlbeans.XmlBoolean) get_store().find_attribute_user(SHOWCHECKOUTURL$48);
            if (target == null)
            {
                target = (org.apache.xmlbeans.XmlBoolean) get_store().add_attribute_user(SHOWCHECKOUTURL$48);
            }
            // Copies the XmlBoolean into the attribute, created first if absent, the typed
            // counterpart of setShowCheckoutUrl.
            target.set(showCheckoutUrl);
        }
    }

    /**
     * Unsets the "show-checkout-url" attribute
     */
    public void unsetShowCheckoutUrl()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removes the attribute, after which the getter falls back to false and the typed
            // getter to null.
            get_store().remove_attribute(SHOWCHECKOUTURL$48);
        }
    }
}
