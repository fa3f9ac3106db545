/*
 * Reads and writes one repository entry of an XML configuration document, with one optional child
 * element for each of six version-control back ends (cvs, svn, perforce, git, clearcase, hg),
 * further optional settings elements, a repeatable hide-dir list, a max-indexable-size number and
 * six attributes. Every accessor locks the shared store monitor, checks that this object is still
 * attached to its document, and then reads or changes the store through the QName constants
 * declared at the top. Single elements follow one pattern: get returns the first match or null,
 * set overwrites the first match or creates it, addNew always appends, and unset removes the first
 * match. Attributes add string, boolean or typed-XML views of the same stored value. No method
 * depends on another having been called first; state lives only in the store, not in Java fields.
 */
package com.evbevex.fisheye.config1.impl;

import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType;
import com.evbevex.fisheye.config1.ClearcaseRepType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.Repname;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.config1.TextIndexerType;
import com.evbevex.fisheye.config1.WatchType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlPositiveInteger;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Holds no Java fields apart from static QName keys, so two instances that wrap the same stored
 * node see the same data, and any change made through one shows through the other at once.
 */
public class RepositoryTypeImpl extends XmlComplexContentImpl implements RepositoryType
{
    /**
     * Passes the schema type to the XMLBeans base class; the base class uses it to tie this object
     * to its place in the document's content model.
     */
    public RepositoryTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Element names all share one namespace, and lookups match on both namespace and local name.
     * If this namespace string differs from the one in a loaded document, find_element_user finds
     * nothing, so every getter returns null and every isSet returns false.
     */
    private static final QName CVS_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "cvs");
    private static final QName SVN_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "svn");
    private static final QName PERFORCE_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "perforce");
    private static final QName GIT_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "git");
    private static final QName CLEARCASE_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "clearcase");
    private static final QName HG_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "hg");
    private static final QName LINKER_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "linker");
    private static final QName ALLOW_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "allow");
    private static final QName HIDEDIR_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "hide-dir");
    private static final QName TARBALL_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "tarball");
    private static final QName SECURITY_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "security");
    private static final QName TEXTINDEXER_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "text-indexer");
    private static final QName WATCHES_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "watches");
    private static final QName PROPERTIES_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "properties");
    private static final QName COMMITMESSAGESYNTAX_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "commit-message-syntax");
    private static final QName CHANGESETDISCUSSIONS_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "changeset-discussions");
    private static final QName MAXINDEXABLESIZE_QNAME = new QName("http://www.evbevex.com/fisheye/config-1", "max-indexable-size");
    /**
     * Attribute names use the empty namespace, so they match only unprefixed attributes such as
     * name="x" on the repository element, not attributes that carry the config namespace.
     */
    private static final QName NAME_QNAME = new QName("", "name");
    private static final QName DESCRIPTION_QNAME = new QName("", "description");
    private static final QName ENABLED_QNAME = new QName("", "enabled");
    private static final QName STOREDIFF_QNAME = new QName("", "store-diff");
    private static final QName MANAGED_QNAME = new QName("", "managed");
    private static final QName PARENT_QNAME = new QName("", "parent");

    /**
     * Gets the "cvs" element
     */
    public CvsRepType getCvs()
    {
        // Locks the store's monitor rather than this object. Callers that hold other objects from
        // the same document therefore take the same lock, and reads and writes on one document do
        // not interleave.
        synchronized (monitor())
        {
            // Fails before the store is touched when this object has been cut off from its
            // document, for example after its parent element was removed through an unset call.
            check_orphaned();
            CvsRepType target = null;
            // Index 0 selects the first cvs child only. If the document holds more than one, which
            // addNewCvs can cause, the later ones are never returned here.
            target = (CvsRepType)get_store().find_element_user(CVS_QNAME, 0);
            // A missing element gives null rather than an empty object, so callers must check for
            // null or call isSetCvs first.
            if (target == null)
            {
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
            // Presence is decided by counting children with this name, so the result is true for
            // one or for several cvs elements.
            return get_store().count_elements(CVS_QNAME) != 0;
        }
    }

    /**
     * Sets the "cvs" element
     */
    public void setCvs(CvsRepType cvs)
    {
        synchronized (monitor())
        {
            check_orphaned();
            CvsRepType target = null;
            // Looks for the existing first element so that repeated setCvs calls overwrite one
            // element instead of piling up copies.
            target = (CvsRepType)get_store().find_element_user(CVS_QNAME, 0);
            if (target == null)
            {
                // Creates the element only when none exists; after this line target is never null,
                // so the set call that follows always has somewhere to write.
                target = (CvsRepType)get_store().add_element_user(CVS_QNAME);
            }
            // Copies the given object's content into the stored element. The argument itself is
            // not put into the document, so later edits to the argument do not reach the document,
            // while edits through getCvs do.
            target.set(cvs);
        }
    }

    /**
     * Appends and returns a new empty "cvs" element
     */
    public CvsRepType addNewCvs()
    {
        synchronized (monitor())
        {
            check_orphaned();
            CvsRepType target = null;
            // Appends without checking for an existing cvs element. Calling addNewCvs twice leaves
            // two cvs children, and getCvs still returns the first one.
            target = (CvsRepType)get_store().add_element_user(CVS_QNAME);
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
            // Removes only the first cvs element. If there were two, the second moves to index 0
            // and isSetCvs stays true.
            get_store().remove_element(CVS_QNAME, 0);
        }
    }

    /**
     * Gets the "svn" element
     */
    public SvnRepType getSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SvnRepType target = null;
            // Same first-match lookup as the cvs getter. Nothing in this class stops svn and cvs
            // children from existing together, so callers pick a back end by testing each one.
            target = (SvnRepType)get_store().find_element_user(SVN_QNAME, 0);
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
            // Counts only svn children; other back-end elements have no effect on this result.
            return get_store().count_elements(SVN_QNAME) != 0;
        }
    }

    /**
     * Sets the "svn" element
     */
    public void setSvn(SvnRepType svn)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SvnRepType target = null;
            // The lookup keeps setSvn idempotent in element count: calling it three times still
            // leaves exactly one svn element, holding the last value given.
            target = (SvnRepType)get_store().find_element_user(SVN_QNAME, 0);
            if (target == null)
            {
                target = (SvnRepType)get_store().add_element_user(SVN_QNAME);
            }
            // Writes into the stored element, so object references taken earlier from getSvn see
            // the new content.
            target.set(svn);
        }
    }

    /**
     * Appends and returns a new empty "svn" element
     */
    public SvnRepType addNewSvn()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SvnRepType target = null;
            // Appends a fresh empty svn element; the caller fills it through the returned object,
            // which stays attached to the document.
            target = (SvnRepType)get_store().add_element_user(SVN_QNAME);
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
            // Detaches the first svn element; references obtained earlier from getSvn for that
            // element then fail their own orphan check.
            get_store().remove_element(SVN_QNAME, 0);
        }
    }

    /**
     * Gets the "perforce" element
     */
    public P4RepType getPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            P4RepType target = null;
            // Returns the first perforce element or null, following the same rule as the other
            // back-end getters.
            target = (P4RepType)get_store().find_element_user(PERFORCE_QNAME, 0);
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
            // True when at least one perforce child exists, whatever its content.
            return get_store().count_elements(PERFORCE_QNAME) != 0;
        }
    }

    /**
     * Sets the "perforce" element
     */
    public void setPerforce(P4RepType perforce)
    {
        synchronized (monitor())
        {
            check_orphaned();
            P4RepType target = null;
            // Find-or-create keeps a single perforce element: with none present one is appended,
            // with one present it is overwritten in place.
            target = (P4RepType)get_store().find_element_user(PERFORCE_QNAME, 0);
            if (target == null)
            {
                target = (P4RepType)get_store().add_element_user(PERFORCE_QNAME);
            }
            // Copies the argument's content into the stored perforce element rather than linking
            // the argument into the tree.
            target.set(perforce);
        }
    }

    /**
     * Appends and returns a new empty "perforce" element
     */
    public P4RepType addNewPerforce()
    {
        synchronized (monitor())
        {
            check_orphaned();
            P4RepType target = null;
            // Always adds another perforce child, even if one is already present.
            target = (P4RepType)get_store().add_element_user(PERFORCE_QNAME);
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
            // Removes only the first perforce child; any others remain.
            get_store().remove_element(PERFORCE_QNAME, 0);
        }
    }

    /**
     * Gets the "git" element
     */
    public GitRepType getGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            GitRepType target = null;
            // Same pattern for git: first element or null.
            target = (GitRepType)get_store().find_element_user(GIT_QNAME, 0);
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
            // Element count above zero means set; the count is not capped at one here.
            return get_store().count_elements(GIT_QNAME) != 0;
        }
    }

    /**
     * Sets the "git" element
     */
    public void setGit(GitRepType git)
    {
        synchronized (monitor())
        {
            check_orphaned();
            GitRepType target = null;
            // Reuses the existing git element when there is one so that setGit never creates a
            // duplicate.
            target = (GitRepType)get_store().find_element_user(GIT_QNAME, 0);
            if (target == null)
            {
                target = (GitRepType)get_store().add_element_user(GIT_QNAME);
            }
            // Replaces the stored git element's content with a copy of the argument.
            target.set(git);
        }
    }

    /**
     * Appends and returns a new empty "git" element
     */
    public GitRepType addNewGit()
    {
        synchronized (monitor())
        {
            check_orphaned();
            GitRepType target = null;
            // Unconditional append; callers that want only one git element should check isSetGit
            // first or use setGit.
            target = (GitRepType)get_store().add_element_user(GIT_QNAME);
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
            // Drops the first git child from the store.
            get_store().remove_element(GIT_QNAME, 0);
        }
    }

    /**
     * Gets the "clearcase" element
     */
    public ClearcaseRepType getClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ClearcaseRepType target = null;
            // First clearcase element or null.
            target = (ClearcaseRepType)get_store().find_element_user(CLEARCASE_QNAME, 0);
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
            // Presence test by count, matching the other element isSet methods.
            return get_store().count_elements(CLEARCASE_QNAME) != 0;
        }
    }

    /**
     * Sets the "clearcase" element
     */
    public void setClearcase(ClearcaseRepType clearcase)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ClearcaseRepType target = null;
            // Look up first, then create only if missing, so the set below always has a target.
            target = (ClearcaseRepType)get_store().find_element_user(CLEARCASE_QNAME, 0);
            if (target == null)
            {
                target = (ClearcaseRepType)get_store().add_element_user(CLEARCASE_QNAME);
            }
            // Content copy into the stored clearcase element.
            target.set(clearcase);
        }
    }

    /**
     * Appends and returns a new empty "clearcase" element
     */
    public ClearcaseRepType addNewClearcase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ClearcaseRepType target = null;
            // Appends a new empty clearcase element at the end of this element's children.
            target = (ClearcaseRepType)get_store().add_element_user(CLEARCASE_QNAME);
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
            // Removes the first clearcase child; others shift down one index.
            get_store().remove_element(CLEARCASE_QNAME, 0);
        }
    }

    /**
     * Gets the "hg" element
     */
    public HgRepType getHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            HgRepType target = null;
            // First hg element or null; hg is the last of the six back-end elements this class
            // reads.
            target = (HgRepType)get_store().find_element_user(HG_QNAME, 0);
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
            // Nonzero count of hg children.
            return get_store().count_elements(HG_QNAME) != 0;
        }
    }

    /**
     * Sets the "hg" element
     */
    public void setHg(HgRepType hg)
    {
        synchronized (monitor())
        {
            check_orphaned();
            HgRepType target = null;
            // Reuses the first hg element if present, otherwise appends one.
            target = (HgRepType)get_store().find_element_user(HG_QNAME, 0);
            if (target == null)
            {
                target = (HgRepType)get_store().add_element_user(HG_QNAME);
            }
            // Copies the argument's content into the stored hg element.
            target.set(hg);
        }
    }

    /**
     * Appends and returns a new empty "hg" element
     */
    public HgRepType addNewHg()
    {
        synchronized (monitor())
        {
            check_orphaned();
            HgRepType target = null;
            // Appends another hg element regardless of existing ones.
            target = (HgRepType)get_store().add_element_user(HG_QNAME);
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
            // Removes the first hg child.
            get_store().remove_element(HG_QNAME, 0);
        }
    }

    /**
     * Gets the "linker" element
     */
    public LinkerType getLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            LinkerType target = null;
            // The linker element follows the same single-element pattern as the back-end elements:
            // first match or null.
            target = (LinkerType)get_store().find_element_user(LINKER_QNAME, 0);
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
            // True when one or more linker children exist.
            return get_store().count_elements(LINKER_QNAME) != 0;
        }
    }

    /**
     * Sets the "linker" element
     */
    public void setLinker(LinkerType linker)
    {
        synchronized (monitor())
        {
            check_orphaned();
            LinkerType target = null;
            // Find-or-create keeps the linker setting in one element across repeated calls.
            target = (LinkerType)get_store().find_element_user(LINKER_QNAME, 0);
            if (target == null)
            {
                target = (LinkerType)get_store().add_element_user(LINKER_QNAME);
            }
            // Overwrites the stored linker content with a copy of the argument.
            target.set(linker);
        }
    }

    /**
     * Appends and returns a new empty "linker" element
     */
    public LinkerType addNewLinker()
    {
        synchronized (monitor())
        {
            check_orphaned();
            LinkerType target = null;
            // Appends a new linker element even when one already exists.
            target = (LinkerType)get_store().add_element_user(LINKER_QNAME);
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
            // Removes only the first linker child.
            get_store().remove_element(LINKER_QNAME, 0);
        }
    }

    /**
     * Gets the "allow" element
     */
    public AllowType getAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            AllowType target = null;
            // Returns the first allow element or null; there is no default object when the element
            // is missing.
            target = (AllowType)get_store().find_element_user(ALLOW_QNAME, 0);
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
            // Presence is judged by element count, not by whether the element has any content, so
            // an empty allow element still counts as set.
            return get_store().count_elements(ALLOW_QNAME) != 0;
        }
    }

    /**
     * Sets the "allow" element
     */
    public void setAllow(AllowType allow)
    {
        synchronized (monitor())
        {
            check_orphaned();
            AllowType target = null;
            // Looks up the current allow element so that the setter replaces it rather than adding
            // a second one.
            target = (AllowType)get_store().find_element_user(ALLOW_QNAME, 0);
            if (target == null)
            {
                target = (AllowType)get_store().add_element_user(ALLOW_QNAME);
            }
            // Copies the given allow content into the stored element.
            target.set(allow);
        }
    }

    /**
     * Appends and returns a new empty "allow" element
     */
    public AllowType addNewAllow()
    {
        synchronized (monitor())
        {
            check_orphaned();
            AllowType target = null;
            // Appends a new empty allow element for the caller to fill.
            target = (AllowType)get_store().add_element_user(ALLOW_QNAME);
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
            // Removes the first allow child.
            get_store().remove_element(ALLOW_QNAME, 0);
        }
    }

    /**
     * Gets array of all "hide-dir" elements
     */
    public HideDirType[] getHideDirArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Collects every hide-dir child in document order; this is the one repeatable element
            // in the class, so it uses list methods rather than the single-element pattern.
            List targetList = new ArrayList();
            get_store().find_all_element_users(HIDEDIR_QNAME, targetList);
            // Sizes the array to the current count so that toArray fills it exactly. With 3
            // hide-dir children the result has length 3, and a document with none gives a length-0
            // array, never null.
            HideDirType[] result = new HideDirType[targetList.size()];
            // The array is a snapshot of the list: adding or removing hide-dir children later does
            // not change its length, but each entry is still the live stored object.
            targetList.toArray(result);
            return result;
        }
    }

    /**
     * Gets ith "hide-dir" element
     */
    public HideDirType getHideDirArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            HideDirType target = null;
            // Looks up the element at position i among hide-dir children only; other element kinds
            // do not count toward i.
            target = (HideDirType)get_store().find_element_user(HIDEDIR_QNAME, i);
            if (target == null)
            {
                // A missing element is reported as an exception rather than null. With 3 hide-dir
                // children, i = 3 reaches this throw because only 0 to 2 exist.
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
            // Returns the raw count, which is also the first index that getHideDirArray(int)
            // rejects.
            return get_store().count_elements(HIDEDIR_QNAME);
        }
    }

    /**
     * Sets array of all "hide-dir" element
     */
    public void setHideDirArray(HideDirType[] hideDirArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The base-class helper makes the stored hide-dir sequence match the array. With 3
            // children stored and an array of length 1, one element remains, holding a copy of the
            // array's only entry.
            arraySetterHelper(hideDirArray, HIDEDIR_QNAME);
        }
    }

    /**
     * Sets ith "hide-dir" element
     */
    public void setHideDirArray(int i, HideDirType hideDir)
    {
        synchronized (monitor())
        {
            check_orphaned();
            HideDirType target = null;
            // Targets an existing element only; unlike the single-element setters, this one never
            // creates an element at index i.
            target = (HideDirType)get_store().find_element_user(HIDEDIR_QNAME, i);
            if (target == null)
            {
                // Setting past the end throws, so growing the list must go through addNewHideDir
                // or insertNewHideDir.
                throw new IndexOutOfBoundsException();
            }
            // Copies the given hide-dir content into the element at position i.
            target.set(hideDir);
        }
    }

    /**
     * Inserts and returns a new empty value (as xml) as the ith "hide-dir" element
     */
    public HideDirType insertNewHideDir(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            HideDirType target = null;
            // Inserts before the current element at index i. With hide-dir children [a, b],
            // inserting at 0 gives [new, a, b] and moves a to index 1.
            target = (HideDirType)get_store().insert_element_user(HIDEDIR_QNAME, i);
            return target;
        }
    }

    /**
     * Appends and returns a new empty value (as xml) as the last "hide-dir" element
     */
    public HideDirType addNewHideDir()
    {
        synchronized (monitor())
        {
            check_orphaned();
            HideDirType target = null;
            // Appends after the last hide-dir child; with n existing, the new element gets index
            // n.
            target = (HideDirType)get_store().add_element_user(HIDEDIR_QNAME);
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
            // Removes the element at index i among hide-dir children, moving every later one down
            // by one index.
            get_store().remove_element(HIDEDIR_QNAME, i);
        }
    }

    /**
     * Gets the "tarball" element
     */
    public TarballType getTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TarballType target = null;
            // First tarball element or null.
            target = (TarballType)get_store().find_element_user(TARBALL_QNAME, 0);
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
            // True for one or more tarball children.
            return get_store().count_elements(TARBALL_QNAME) != 0;
        }
    }

    /**
     * Sets the "tarball" element
     */
    public void setTarball(TarballType tarball)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TarballType target = null;
            // Find-or-create, so repeated setTarball calls keep a single tarball element.
            target = (TarballType)get_store().find_element_user(TARBALL_QNAME, 0);
            if (target == null)
            {
                target = (TarballType)get_store().add_element_user(TARBALL_QNAME);
            }
            // Copies the argument's content into the stored tarball element.
            target.set(tarball);
        }
    }

    /**
     * Appends and returns a new empty "tarball" element
     */
    public TarballType addNewTarball()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TarballType target = null;
            // Appends a tarball element without checking for an existing one.
            target = (TarballType)get_store().add_element_user(TARBALL_QNAME);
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
            // Removes the first tarball child.
            get_store().remove_element(TARBALL_QNAME, 0);
        }
    }

    /**
     * Gets the "security" element
     */
    public RepSecurityType getSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            RepSecurityType target = null;
            // Returns the first security element or null. A null result means the element is
            // absent; nothing here supplies default settings.
            target = (RepSecurityType)get_store().find_element_user(SECURITY_QNAME, 0);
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
            // Presence by count; an empty security element still counts as set.
            return get_store().count_elements(SECURITY_QNAME) != 0;
        }
    }

    /**
     * Sets the "security" element
     */
    public void setSecurity(RepSecurityType security)
    {
        synchronized (monitor())
        {
            check_orphaned();
            RepSecurityType target = null;
            // Reuses the existing security element if present so that the setter does not leave
            // two of them behind.
            target = (RepSecurityType)get_store().find_element_user(SECURITY_QNAME, 0);
            if (target == null)
            {
                target = (RepSecurityType)get_store().add_element_user(SECURITY_QNAME);
            }
            // Writes a copy of the given security content into the stored element.
            target.set(security);
        }
    }

    /**
     * Appends and returns a new empty "security" element
     */
    public RepSecurityType addNewSecurity()
    {
        synchronized (monitor())
        {
            check_orphaned();
            RepSecurityType target = null;
            // Appends a new, empty security element that the caller populates.
            target = (RepSecurityType)get_store().add_element_user(SECURITY_QNAME);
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
            // Removes the first security child; other security children, if any, remain.
            get_store().remove_element(SECURITY_QNAME, 0);
        }
    }

    /**
     * Gets the "text-indexer" element
     */
    public TextIndexerType getTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TextIndexerType target = null;
            // First text-indexer element or null.
            target = (TextIndexerType)get_store().find_element_user(TEXTINDEXER_QNAME, 0);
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
            // Nonzero text-indexer count.
            return get_store().count_elements(TEXTINDEXER_QNAME) != 0;
        }
    }

    /**
     * Sets the "text-indexer" element
     */
    public void setTextIndexer(TextIndexerType textIndexer)
    {
        synchronized (monitor())
        {
            check_orphaned();
            TextIndexerType target = null;
            // Find-or-create keeps one text-indexer element.
            target = (TextIndexerType)get_store().find_element_user(TEXTINDEXER_QNAME, 0);
            if (target == null)
            {
                target = (TextIndexerType)get_store().add_element_user(TEXTINDEXER_QNAME);
            }
            // Content copy into the stored text-indexer element.
            target.set(textIndexer);
        }
    }

    /**
     * Appends and returns a new empty "text-indexer" element
     */
    public TextIndexerType addNewTextIndexer()
    {
        synchronized (monitor())
        {
            check_orphaned();
            TextIndexerType target = null;
            // Always appends another text-indexer element.
            target = (TextIndexerType)get_store().add_element_user(TEXTINDEXER_QNAME);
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
            // Removes the first text-indexer child.
            get_store().remove_element(TEXTINDEXER_QNAME, 0);
        }
    }

    /**
     * Gets the "watches" element
     */
    public WatchType getWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            WatchType target = null;
            // The watches element is read as a single WatchType and not as a list, so only the
            // first watches element is returned.
            target = (WatchType)get_store().find_element_user(WATCHES_QNAME, 0);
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
            // True when any watches child exists.
            return get_store().count_elements(WATCHES_QNAME) != 0;
        }
    }

    /**
     * Sets the "watches" element
     */
    public void setWatches(WatchType watches)
    {
        synchronized (monitor())
        {
            check_orphaned();
            WatchType target = null;
            // Locates the current watches element to overwrite it in place.
            target = (WatchType)get_store().find_element_user(WATCHES_QNAME, 0);
            if (target == null)
            {
                target = (WatchType)get_store().add_element_user(WATCHES_QNAME);
            }
            // Copies the argument's content into the stored watches element.
            target.set(watches);
        }
    }

    /**
     * Appends and returns a new empty "watches" element
     */
    public WatchType addNewWatches()
    {
        synchronized (monitor())
        {
            check_orphaned();
            WatchType target = null;
            // Appends a new empty watches element.
            target = (WatchType)get_store().add_element_user(WATCHES_QNAME);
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
            // Removes the first watches child.
            get_store().remove_element(WATCHES_QNAME, 0);
        }
    }

    /**
     * Gets the "properties" element
     */
    public PropertiesType getProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            PropertiesType target = null;
            // First properties element or null.
            target = (PropertiesType)get_store().find_element_user(PROPERTIES_QNAME, 0);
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
            // Counts properties children; more than zero means set.
            return get_store().count_elements(PROPERTIES_QNAME) != 0;
        }
    }

    /**
     * Sets the "properties" element
     */
    public void setProperties(PropertiesType properties)
    {
        synchronized (monitor())
        {
            check_orphaned();
            PropertiesType target = null;
            // Reuses the first properties element, creating one only when none exists.
            target = (PropertiesType)get_store().find_element_user(PROPERTIES_QNAME, 0);
            if (target == null)
            {
                target = (PropertiesType)get_store().add_element_user(PROPERTIES_QNAME);
            }
            // Copies the given properties content into the store.
            target.set(properties);
        }
    }

    /**
     * Appends and returns a new empty "properties" element
     */
    public PropertiesType addNewProperties()
    {
        synchronized (monitor())
        {
            check_orphaned();
            PropertiesType target = null;
            // Appends a properties element unconditionally.
            target = (PropertiesType)get_store().add_element_user(PROPERTIES_QNAME);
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
            // Removes the first properties child.
            get_store().remove_element(PROPERTIES_QNAME, 0);
        }
    }

    /**
     * Gets the "commit-message-syntax" element
     */
    public CommitMessageSyntaxType getCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            CommitMessageSyntaxType target = null;
            // First commit-message-syntax element or null.
            target = (CommitMessageSyntaxType)get_store().find_element_user(COMMITMESSAGESYNTAX_QNAME, 0);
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
            // Presence by count of commit-message-syntax children.
            return get_store().count_elements(COMMITMESSAGESYNTAX_QNAME) != 0;
        }
    }

    /**
     * Sets the "commit-message-syntax" element
     */
    public void setCommitMessageSyntax(CommitMessageSyntaxType commitMessageSyntax)
    {
        synchronized (monitor())
        {
            check_orphaned();
            CommitMessageSyntaxType target = null;
            // Find-or-create keeps a single commit-message-syntax element across calls.
            target = (CommitMessageSyntaxType)get_store().find_element_user(COMMITMESSAGESYNTAX_QNAME, 0);
            if (target == null)
            {
                target = (CommitMessageSyntaxType)get_store().add_element_user(COMMITMESSAGESYNTAX_QNAME);
            }
            // Copies the given content into the stored element.
            target.set(commitMessageSyntax);
        }
    }

    /**
     * Appends and returns a new empty "commit-message-syntax" element
     */
    public CommitMessageSyntaxType addNewCommitMessageSyntax()
    {
        synchronized (monitor())
        {
            check_orphaned();
            CommitMessageSyntaxType target = null;
            // Appends another commit-message-syntax element even if one exists.
            target = (CommitMessageSyntaxType)get_store().add_element_user(COMMITMESSAGESYNTAX_QNAME);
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
            // Removes the first commit-message-syntax child.
            get_store().remove_element(COMMITMESSAGESYNTAX_QNAME, 0);
        }
    }

    /**
     * Gets the "changeset-discussions" element
     */
    public ChangesetDiscussionsSettingsType getChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ChangesetDiscussionsSettingsType target = null;
            // First changeset-discussions element or null; the Java type name differs from the
            // element name, but the lookup goes by the QName.
            target = (ChangesetDiscussionsSettingsType)get_store().find_element_user(CHANGESETDISCUSSIONS_QNAME, 0);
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
            // True for one or more changeset-discussions children.
            return get_store().count_elements(CHANGESETDISCUSSIONS_QNAME) != 0;
        }
    }

    /**
     * Sets the "changeset-discussions" element
     */
    public void setChangesetDiscussions(ChangesetDiscussionsSettingsType changesetDiscussions)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ChangesetDiscussionsSettingsType target = null;
            // Looks up the existing element so the setter overwrites rather than duplicates.
            target = (ChangesetDiscussionsSettingsType)get_store().find_element_user(CHANGESETDISCUSSIONS_QNAME, 0);
            if (target == null)
            {
                target = (ChangesetDiscussionsSettingsType)get_store().add_element_user(CHANGESETDISCUSSIONS_QNAME);
            }
            // Copies the argument's content into the stored changeset-discussions element.
            target.set(changesetDiscussions);
        }
    }

    /**
     * Appends and returns a new empty "changeset-discussions" element
     */
    public ChangesetDiscussionsSettingsType addNewChangesetDiscussions()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ChangesetDiscussionsSettingsType target = null;
            // Appends a fresh changeset-discussions element.
            target = (ChangesetDiscussionsSettingsType)get_store().add_element_user(CHANGESETDISCUSSIONS_QNAME);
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
            // Removes the first changeset-discussions child.
            get_store().remove_element(CHANGESETDISCUSSIONS_QNAME, 0);
        }
    }

    /**
     * Gets the "max-indexable-size" element
     */
    public BigInteger getMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Reads the element as a simple value, because its content is a number rather than
            // nested elements.
            target = (SimpleValue)get_store().find_element_user(MAXINDEXABLESIZE_QNAME, 0);
            if (target == null)
            {
                // An absent element gives null rather than zero, so callers can tell "not
                // configured" apart from any number.
                return null;
            }
            // Converts the element's text to a BigInteger. The element text "1048576" gives
            // BigInteger 1048576, with no size limit from a Java long.
            return target.getBigIntegerValue();
        }
    }

    /**
     * Gets (as xml) the "max-indexable-size" element
     */
    public XmlPositiveInteger xgetMaxIndexableSize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlPositiveInteger target = null;
            // Returns the typed XML view of the same element, or null when absent; unlike
            // getMaxIndexableSize, no conversion happens, so the raw lexical form stays available.
            target = (XmlPositiveInteger)get_store().find_element_user(MAXINDEXABLESIZE_QNAME, 0);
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
            // Presence by element count, so an element whose text is empty still reports as set.
            return get_store().count_elements(MAXINDEXABLESIZE_QNAME) != 0;
        }
    }

    /**
     * Sets the "max-indexable-size" element
     */
    public void setMaxIndexableSize(BigInteger maxIndexableSize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Reuses the first max-indexable-size element so that repeated calls keep one number
            // in the document.
            target = (SimpleValue)get_store().find_element_user(MAXINDEXABLESIZE_QNAME, 0);
            if (target == null)
            {
                // Creates the element only when missing, so the value write below always has a
                // target.
                target = (SimpleValue)get_store().add_element_user(MAXINDEXABLESIZE_QNAME);
            }
            // Stores the BigInteger as the element's text; no range check on the number is made in
            // this method.
            target.setBigIntegerValue(maxIndexableSize);
        }
    }

    /**
     * Sets (as xml) the "max-indexable-size" element
     */
    public void xsetMaxIndexableSize(XmlPositiveInteger maxIndexableSize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlPositiveInteger target = null;
            // The XML-typed setter goes through the same find-or-create path as
            // setMaxIndexableSize, so both views always update the same element.
            target = (XmlPositiveInteger)get_store().find_element_user(MAXINDEXABLESIZE_QNAME, 0);
            if (target == null)
            {
                target = (XmlPositiveInteger)get_store().add_element_user(MAXINDEXABLESIZE_QNAME);
            }
            // Copies the given XmlPositiveInteger's value into the stored element.
            target.set(maxIndexableSize);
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
            // Removes the first max-indexable-size element, after which getMaxIndexableSize
            // returns null.
            get_store().remove_element(MAXINDEXABLESIZE_QNAME, 0);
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
            SimpleValue target = null;
            // Attributes are found by name alone, so at most one name attribute exists and no
            // index is needed.
            target = (SimpleValue)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                // An absent name attribute gives null. This class has no isSetName or unsetName,
                // so a null check here is how callers detect absence.
                return null;
            }
            // Returns the attribute's text exactly as stored in the document.
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "name" attribute
     */
    public Repname xgetName()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Repname target = null;
            // Returns the same attribute viewed as its schema type Repname, or null when absent.
            target = (Repname)get_store().find_attribute_user(NAME_QNAME);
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                // Adds the attribute only when missing; attributes never duplicate, so
                // find-or-create here simply decides between add and overwrite.
                target = (SimpleValue)get_store().add_attribute_user(NAME_QNAME);
            }
            // Writes the plain string into the attribute.
            target.setStringValue(name);
        }
    }

    /**
     * Sets (as xml) the "name" attribute
     */
    public void xsetName(Repname name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Repname target = null;
            // Same find-or-create as setName, so the string and typed setters change one
            // attribute.
            target = (Repname)get_store().find_attribute_user(NAME_QNAME);
            if (target == null)
            {
                target = (Repname)get_store().add_attribute_user(NAME_QNAME);
            }
            // Copies the Repname's value into the stored attribute.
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
            SimpleValue target = null;
            // Description is read the same way as name: the attribute's string or null.
            target = (SimpleValue)get_store().find_attribute_user(DESCRIPTION_QNAME);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "description" attribute
     */
    public XmlString xgetDescription()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            // Typed view of the description attribute, null when absent.
            target = (XmlString)get_store().find_attribute_user(DESCRIPTION_QNAME);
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
            // Attribute presence is tested by lookup rather than by count, since an element can
            // carry at most one attribute of each name.
            return get_store().find_attribute_user(DESCRIPTION_QNAME) != null;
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(DESCRIPTION_QNAME);
            if (target == null)
            {
                // Creates the description attribute on first use; later calls overwrite it.
                target = (SimpleValue)get_store().add_attribute_user(DESCRIPTION_QNAME);
            }
            target.setStringValue(description);
        }
    }

    /**
     * Sets (as xml) the "description" attribute
     */
    public void xsetDescription(XmlString description)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(DESCRIPTION_QNAME);
            if (target == null)
            {
                target = (XmlString)get_store().add_attribute_user(DESCRIPTION_QNAME);
            }
            // Copies the XmlString's value into the stored description attribute.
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
            // Removes the description attribute, after which getDescription returns null and
            // isSetDescription returns false.
            get_store().remove_attribute(DESCRIPTION_QNAME);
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ENABLED_QNAME);
            if (target == null)
            {
                // A missing enabled attribute reads as false. With no isSetEnabled method, callers
                // use xgetEnabled and check it for null to tell "absent" from an explicit false.
                return false;
            }
            // Converts the attribute text to a boolean using the XML boolean rules of the value
            // type.
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "enabled" attribute
     */
    public XmlBoolean xgetEnabled()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            // Returns the typed boolean attribute, or null when the attribute is absent.
            target = (XmlBoolean)get_store().find_attribute_user(ENABLED_QNAME);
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(ENABLED_QNAME);
            if (target == null)
            {
                // Creates the enabled attribute when absent, so after setEnabled(false) the
                // attribute exists and xgetEnabled no longer returns null.
                target = (SimpleValue)get_store().add_attribute_user(ENABLED_QNAME);
            }
            // Stores the Java boolean as the attribute's text.
            target.setBooleanValue(enabled);
        }
    }

    /**
     * Sets (as xml) the "enabled" attribute
     */
    public void xsetEnabled(XmlBoolean enabled)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(ENABLED_QNAME);
            if (target == null)
            {
                target = (XmlBoolean)get_store().add_attribute_user(ENABLED_QNAME);
            }
            // Copies the XmlBoolean's value into the stored enabled attribute.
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(STOREDIFF_QNAME);
            if (target == null)
            {
                // A missing store-diff attribute reads as false; isSetStoreDiff tells that case
                // apart from an explicit false.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "store-diff" attribute
     */
    public XmlBoolean xgetStoreDiff()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(STOREDIFF_QNAME);
            // Typed store-diff view, or null when the attribute is absent.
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
            // True only when the attribute is present, whatever its value, so an explicit false
            // still counts as set.
            return get_store().find_attribute_user(STOREDIFF_QNAME) != null;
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(STOREDIFF_QNAME);
            if (target == null)
            {
                // Adds store-diff only when it is missing, then the next line overwrites its
                // value.
                target = (SimpleValue)get_store().add_attribute_user(STOREDIFF_QNAME);
            }
            // Writes the boolean as the attribute text.
            target.setBooleanValue(storeDiff);
        }
    }

    /**
     * Sets (as xml) the "store-diff" attribute
     */
    public void xsetStoreDiff(XmlBoolean storeDiff)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(STOREDIFF_QNAME);
            if (target == null)
            {
                target = (XmlBoolean)get_store().add_attribute_user(STOREDIFF_QNAME);
            }
            // Copies the XmlBoolean's value into the stored attribute.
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
            // Removes store-diff, after which getStoreDiff falls back to false.
            get_store().remove_attribute(STOREDIFF_QNAME);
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(MANAGED_QNAME);
            if (target == null)
            {
                // A missing managed attribute reads as false; use isSetManaged to tell that apart
                // from an explicit false.
                return false;
            }
            return target.getBooleanValue();
        }
    }

    /**
     * Gets (as xml) the "managed" attribute
     */
    public XmlBoolean xgetManaged()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(MANAGED_QNAME);
            // Typed managed view, or null when the attribute is absent.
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
            // Presence check by attribute lookup, independent of the stored value.
            return get_store().find_attribute_user(MANAGED_QNAME) != null;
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(MANAGED_QNAME);
            if (target == null)
            {
                // Creates the managed attribute on first write.
                target = (SimpleValue)get_store().add_attribute_user(MANAGED_QNAME);
            }
            // Stores the boolean as the attribute text.
            target.setBooleanValue(managed);
        }
    }

    /**
     * Sets (as xml) the "managed" attribute
     */
    public void xsetManaged(XmlBoolean managed)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlBoolean target = null;
            target = (XmlBoolean)get_store().find_attribute_user(MANAGED_QNAME);
            if (target == null)
            {
                target = (XmlBoolean)get_store().add_attribute_user(MANAGED_QNAME);
            }
            // Copies the XmlBoolean's value into the stored managed attribute.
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
            // Removes the managed attribute, after which getManaged returns false.
            get_store().remove_attribute(MANAGED_QNAME);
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PARENT_QNAME);
            if (target == null)
            {
                // A missing parent attribute gives null rather than an empty string.
                return null;
            }
            return target.getStringValue();
        }
    }

    /**
     * Gets (as xml) the "parent" attribute
     */
    public XmlString xgetParent()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(PARENT_QNAME);
            // Typed view of the parent attribute, null when absent.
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
            // True when the parent attribute is present, even if its text is empty.
            return get_store().find_attribute_user(PARENT_QNAME) != null;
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
            SimpleValue target = null;
            target = (SimpleValue)get_store().find_attribute_user(PARENT_QNAME);
            if (target == null)
            {
                // Adds the parent attribute when missing so the string can be written.
                target = (SimpleValue)get_store().add_attribute_user(PARENT_QNAME);
            }
            // Writes the given string as the parent attribute's text.
            target.setStringValue(parent);
        }
    }

    /**
     * Sets (as xml) the "parent" attribute
     */
    public void xsetParent(XmlString parent)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlString target = null;
            target = (XmlString)get_store().find_attribute_user(PARENT_QNAME);
            if (target == null)
            {
                target = (XmlString)get_store().add_attribute_user(PARENT_QNAME);
            }
            // Copies the XmlString's value into the stored parent attribute.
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
            // Removes the parent attribute, after which getParent returns null.
            get_store().remove_attribute(PARENT_QNAME);
        }
    }
}
