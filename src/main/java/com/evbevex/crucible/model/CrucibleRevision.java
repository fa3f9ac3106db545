package com.evbevex.crucible.model;

import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.revision.managers.DefaultContentManager;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * Stored File Revision. File revision as returned by the connector.
 *
 */
public class CrucibleRevision
{

    // Persistent fields


    /**
     * uniquely identifies entity in db
     */
    private Integer id;

    /**
     * Source identifier
     */
    private String source;

    /**
     * The file/directory path to this filerevision used to show this file in the UI.
     */
    private StoredPath storedPath;

    /**
     * String representation of the actual revision of this file.
     */
    private String revisionDisplayName;

    /**
     * Stored raw revision information
     */
    private String revision;

    /**
     * the date the revision was committed
     */
    private Long commitDate;

    /**
     * The name of the user submitting the revision
     */
    private String authorName;

    /**
     * The type of the file as detected by upload gateway
     */
    private String fileType;

    /**
     * Whether this revision was a deletion.
     */
    private Boolean deletion = false;

    /**
     * Details that are not kept in one of the common detail fields.
     */
    private Map<String, String> otherDetails = new HashMap<String, String>();

    /**
     * this object is not needed once the entity has been parsed internally and saved in the database
     */
    private UploadItem uploadItem = null;


    // No-arg constructor
    @VisibleForTesting
    public CrucibleRevision()
    {
        // Gives the create time a value at once, since getCreateDate unboxes the field and would
        // fail while it is still null.
        setCreateDate(new Date());
    }

    /**
     * Constructor
     * @param source - source name
     * @param path - the path
     * @param revision - revision name
     * @param revisionDisplayName - revision name shown in the UI
     * @param created - creation date
     *
     */
    public CrucibleRevision(String source,
                            StoredPath path,
                            String revision,
                            String revisionDisplayName,
                            Date created)
    {
        // Every value except the path is checked as not null or empty, so an invalid argument
        // fails here. A null created date fails on getTime.
        setSourceName(source);
        setStoredPath(path);
        setRevisionDisplayName(revisionDisplayName);
        setRevision(revision);
        setCreateDate(created);
    }


    public RevInfoKey getRevInfoKey()
    {
        // The key uses the raw revision, not the display name, and needs a stored path because
        // getFePath reads it directly.
        return new RevInfoKey(getFePath(), getRevision());
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    /**
     * The time of creation used for sorting
     */
    private Long createDate;

    public Long getCreateDateTime()
    {
        return createDate;
    }

    public void setCreateDateTime(Long createDate)
    {
        this.createDate = createDate;
    }

    public Date getCreateDate()
    {
        // The stored millisecond value must be set. A new Date is built on each call, so changing
        // the result leaves this revision unchanged.
        return new Date(createDate);
    }

    public void setCreateDate(Date createDate)
    {
        // Only the milliseconds are kept. A null date throws.
        this.createDate = createDate.getTime();
    }

    /**
     * The revision display name, this will be shown in the Crucible UI
     */
    public String getRevisionDisplayName()
    {
        return revisionDisplayName;
    }

    public void setRevisionDisplayName(String revisionDisplayName)
    {
        ModelUtils.ensureNotNullOrEmpty("revision display name", revisionDisplayName);
        this.revisionDisplayName = revisionDisplayName;
    }

    /**
     * Stored raw revision information
     */
    public String getRevision()
    {
        return revision;
    }

    public void setRevision(String revision)
    {
        ModelUtils.ensureNotNullOrEmpty("revision", revision);
        this.revision = revision;
    }

    /**
     * Source Name
     */
    public String getSourceName()
    {
        // The name is stored as given and trimmed only when read, so " repo " reads back as
        // "repo".
        return source.trim();
    }

    public void setSourceName(String source)
    {
        ModelUtils.ensureNotNullOrEmpty("source name", source);
        this.source = source;
    }

    /**
     * Whether this file revision is one we stored in the crucible db
     */
    public boolean isStored()
    {
        // Being stored depends only on an upload item being attached, not on having a database id.
        return uploadItem != null;
    }

    /**
     * The file/directory path to this file revision, where it should be shown in the UI.
     */
    public String getPath()
    {
        // This gives "" rather than null when there is no stored path or it has no path, unlike
        // getFePath.
        return storedPath == null || storedPath.getPath() == null ? "" : storedPath.getPath();
    }

    /**
     * The file/directory path to this file revision, where it should be shown in the UI.
     */
    public StoredPath getStoredPath()
    {
        return storedPath;
    }

    public void setStoredPath(StoredPath storedPath)
    {
        this.storedPath = storedPath;
    }

    /**
     * Returns the fisheye path, as kept by the storedPath.
     *
     */
    public Path getFePath()
    {
        // The stored path must be set here, and this path also supports getFileName, getRevInfoKey
        // and getSnippetSyntax.
        return new Path(storedPath.getPath());
    }

    public String getFileName()
    {
        return getFePath().getName();
    }

    /**
     * The time of commit of this file revision
     *
     */
    public Long getCommitDateTime()
    {
        return commitDate;
    }

    public void setCommitDateTime(Long commitDate)
    {
        this.commitDate = commitDate;
    }

    /**
     * The time of commit of this file revision
     *
     */
    public Date getCommitDate()
    {
        // A missing commit time gives null here, while getCreateDate needs its value set.
        return commitDate == null ? null : new Date(commitDate);
    }

    public void setCommitDate(Date commitDate)
    {
        // A null date throws, so setCommitDateTime(null) is the way to clear the commit time.
        this.commitDate = commitDate.getTime();
    }

    public String getCommitMessage()
    {
        return getDetail("comment");
    }

    public String getBranch()
    {
        return getDetail("branch");
    }


    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }
    


    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }


    public Boolean isDeletion()
    {
        return deletion;
    }

    public void setDeletion(Boolean deletion)
    {
        this.deletion = deletion;
    }

    public Map<String, String> getDetails()
    {
        // Each call returns a new view over the live fields. Writes through it change this
        // revision, and nothing is copied.
        return new DetailsMap();
    }

    public String getDetail(String key)
    {
        return getDetails().get(key);
    }

    /**
     * Parses the detail named by the key as a boolean and returns true if it was set and is true. More specifically,
     * this method returns true if both (1) the detail named by this key was set using {@link #getDetails()} or a
     * similar method and (2) that detail has the value "true" (case-insensitive).
     *@param key the name of the detail to check
     */
    public boolean isDetailSetTrue(String key)
    {
        final String detail = getDetail(key);
        // Boolean.valueOf accepts only "true" in any letter case: "TRUE" gives true, while "yes"
        // or "1" give false.
        return detail != null && Boolean.valueOf(detail);
    }

    @Deprecated
    // persistence getter
    private Map<String, String> getOtherDetails()
    {
        return otherDetails;
    }

    @Deprecated
    // persistence setter
    private void setOtherDetails(Map<String, String> otherDetails)
    {
        this.otherDetails = otherDetails;
    }

    /**
     * this object is not needed once the entity has been parsed internally and saved in the database
     *
     */
    public UploadItem getUploadItem()
    {
        return uploadItem;
    }

    public void setUploadItem(UploadItem uploadItem)
    {
        this.uploadItem = uploadItem;
    }

    // STANDARD DELEGATE METHODS

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // An unsaved revision is equal only to itself. Once saved, equality depends only on the
        // database id.
        if (id == null)
        {
            return false;
        }

        if (o == null || !(o instanceof CrucibleRevision))
        {
            return false;
        }

        final Integer oid = ((CrucibleRevision) o).getId();
        return oid != null && id.equals(oid);

    }

    public int hashCode()
    {
        // Unsaved revisions therefore cannot be put in hash-based sets or used as map keys until
        // an id is assigned.
        if (id == null)
        {
            // otherwise could violate contract..
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id.hashCode();
    }

    public String toString()
    {
        // The identity hash keeps unsaved instances apart in log output.
        return getPath() + " : " + getRevision() + "(" + ((id != null) ? id : System.identityHashCode(this)) + ")";
    }


    /**
     * These flags also appear in the details map under the keys "binary", "added", "modified",
     * "moved", "copied" and "oversize". A null flag means the detail is not set.
     */
    private Boolean binary;
    private Boolean added;
    private Boolean modified;
    private Boolean moved;
    private Boolean copied;
    private Boolean oversize;
    private Integer detailVersion;

    public Boolean isBinary()
    {
        return binary;
    }

    public void setBinary(Boolean binary)
    {
        this.binary = binary;
    }

    public Boolean isOversize()
    {                                                              
        return oversize;
    }

    public void setOversize(Boolean oversize)
    {
        this.oversize = oversize;
    }

    public Boolean isAdded()
    {
        return added;
    }

    public void setAdded(Boolean added)
    {
        this.added = added;
    }

    public Boolean isModified()
    {
        return modified;
    }

    public void setModified(Boolean modified)
    {
        this.modified = modified;
    }

    public Boolean isMoved()
    {
        return moved;
    }

    public void setMoved(Boolean moved)
    {
        this.moved = moved;
    }

    public Boolean isCopied()
    {
        return copied;
    }

    public void setCopied(Boolean copied)
    {
        this.copied = copied;
    }

    public Integer getDetailVersion()
    {
        return detailVersion;
    }

    public void setDetailVersion(Integer detailVersion)
    {
        this.detailVersion = detailVersion;
    }

    /**
     * Sets the custom syntax option as a detail of this revision.
     * @param snippetSyntax the syntax of the snippet; ignored if null.
     */
    public void setSnippetSyntax(String snippetSyntax)
    {
        if (snippetSyntax != null)
        {
            // "snippetSyntax" is not a common field, so the value goes into otherDetails. An empty
            // string removes an existing value instead of storing it.
            getDetails().put("snippetSyntax", snippetSyntax);
        }
    }

    /**
     * Gets the syntax of snippets shown for this file, falling back to the file extension and then to "txt".
     * @return the syntax for this revision, which can be any syntax known to the server.
     */
    public String getSnippetSyntax()
    {
        // An explicit detail comes first, then the extension that Path reports for the file name.
        // "txt" is used only when both are null.
        String synhi = getDetails().get("snippetSyntax");
        if (synhi == null)
        {
            synhi = new Path(getFileName()).getExtension();
        }
        if (synhi == null)
        {
            return "txt";
        }
        return synhi;
    }

    // map view over the common detail fields and the other details
    private class DetailsMap extends AbstractMap<String, String>
    {
        /**
         * A live view that joins the typed flag fields with the free-form otherDetails map. Only
         * put, get and entry iteration are overridden.
         */
        @Override
        public final Set<Entry<String, String>> entrySet()
        {
            return new AbstractSet<Map.Entry<String, String>>()
            {
                public final Iterator<Entry<String, String>> iterator()
                {
                    final Iterator<CommonDetailField> commonFieldIterator = Iterators.filter(Iterators.forArray(CommonDetailField.values()), new Predicate<CommonDetailField>()
                    {
                        public boolean apply(CommonDetailField field)
                        {
                            return field.has(CrucibleRevision.this);
                        }
                    });

                    // The iterator returns the common fields in enum order first, then the entries
                    // of otherDetails.
                    return Iterators.concat(new Iterator<Entry<String, String>>()
                    {
                        private CommonDetailField currentField;

                        public boolean hasNext()
                        {
                            return commonFieldIterator.hasNext();
                        }

                        public Entry<String, String> next()
                        {
                            currentField = commonFieldIterator.next();
                            return currentField.getEntry(CrucibleRevision.this);
                        }

                        @Override
                        public void remove()
                        {
                            // Removing a common-field entry sets its field to null rather than
                            // touching otherDetails.
                            currentField.remove(CrucibleRevision.this);
                        }
                    }, otherDetails.entrySet().iterator());
                }

                public final int size()
                {
                    // A common field is counted only while it holds a value, and every entry in
                    // otherDetails is counted.
                    int size = otherDetails.size();
                    for (CommonDetailField detail : CommonDetailField.values())
                    {
                        if (detail.has(CrucibleRevision.this))
                        {
                            size++;
                        }
                    }
                    return size;
                }
            };
        }

        @Override
        public final String put(String key, String value)
        {
            // A key that matches a common field name exactly goes to its typed field, and any
            // other key goes to otherDetails.
            final CommonDetailField field = CommonDetailField.withName(key);
            if (field == null)
            {
                // an empty value removes the detail
                if (StringUtils.isEmpty(value))
                {
                    return otherDetails.remove(key);
                }
                return otherDetails.put(key, value);
            }
            else
            {
                // For common fields an empty string does not remove the value. Any string other
                // than "true" stores false, so put("binary", "yes") then get("binary") gives
                // "false", and only null clears it.
                final String oldValue = field.get(CrucibleRevision.this);
                field.put(CrucibleRevision.this, value);
                return oldValue;
            }
        }

        @Override
        public final String get(Object key)
        {
            // Keys that are not strings give null instead of a ClassCastException.
            if (!(key instanceof String))
            {
                return null;
            }

            final String keyString = (String) key;

            final CommonDetailField field = CommonDetailField.withName(keyString);
            return field == null ? otherDetails.get(keyString) : field.get(CrucibleRevision.this);
        }
    }

    /**
     * Connects the detail key names to the Boolean columns, turning strings into Booleans and
     * back.
     */
    private enum CommonDetailField
    {
        BINARY("binary")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.binary);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.binary != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.binary = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.binary = null;
            }
        },
        ADDED("added")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.added);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.added != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.added = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.added = null;
            }
        },
        MODIFIED("modified")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.modified);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.modified != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.modified = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.modified = null;
            }
        },
        MOVED("moved")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.moved);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.moved != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.moved = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.moved = null;
            }
        },
        COPIED("copied")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.copied);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.copied != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.copied = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.copied = null;
            }
        },
        OVERSIZE("oversize")
        {
            String get(CrucibleRevision crucibleRevision)
            {
                return stringFromBoolean(crucibleRevision.oversize);
            }

            boolean has(CrucibleRevision crucibleRevision)
            {
                return crucibleRevision.oversize != null;
            }

            void put(CrucibleRevision crucibleRevision, String value)
            {
                crucibleRevision.oversize = booleanFromString(value);
            }

            void remove(CrucibleRevision crucibleRevision)
            {
                crucibleRevision.oversize = null;
            }
        },;

        /**
         * Lookup is exact and case-sensitive, so "Binary" is stored in otherDetails, not in the
         * binary field. The map is filled once, when the enum is initialised.
         */
        private final static ConcurrentMap<String, CommonDetailField> nameMap = new ConcurrentHashMap<String, CommonDetailField>(values().length);
        static
        {
            for (CommonDetailField field : values())
            {
                nameMap.put(field.key, field);
            }
        }

        private static CommonDetailField withName(String key)
        {
            return nameMap.get(key);
        }

        private static Boolean booleanFromString(String value)
        {
            // Null stays null, meaning not set, and anything else goes through Boolean.valueOf.
            return value == null ? null : Boolean.valueOf(value);
        }

        private static String stringFromBoolean(Boolean value)
        {
            return value == null ? null : String.valueOf(value);
        }

        private final String key;

        CommonDetailField(String key)
        {
            this.key = key;
        }

        public Map.Entry<String, String> getEntry(final CrucibleRevision crucibleRevision)
        {
            return new Map.Entry<String, String>()
            {
                public String getKey()
                {
                    return key;
                }

                public String getValue()
                {
                    return get(crucibleRevision);
                }

                // Writes through to the revision field, so changing an entry during iteration
                // changes the revision.
                public String setValue(String value)
                {
                    final String oldValue = getValue();
                    put(crucibleRevision, value);
                    return oldValue;
                }
            };
        }

        abstract String get(CrucibleRevision crucibleRevision);

        abstract boolean has(CrucibleRevision crucibleRevision);

        abstract void put(CrucibleRevision crucibleRevision, String value);

        abstract void remove(CrucibleRevision crucibleRevision);
    }

    public boolean isMetadataOnlyChange()
    {
        // When detection is turned off, no revision counts as metadata-only.
        if (!CrucibleSysProps.DETECT_METADATA_REVISION_CHANGES)
        {
            return false;
        }

        // The revision must be flagged as modified. Being added, deleted, binary, oversize or
        // copied rules it out, while a null flag counts as not set. The moved flag is not checked.
        if (!Boolean.TRUE.equals(isModified()) || Boolean.TRUE.equals(isAdded()) || Boolean.TRUE.equals(isDeletion()) || Boolean.TRUE.equals(isBinary())
                || Boolean.TRUE.equals(isOversize()) || Boolean.TRUE.equals(isCopied()))
        {
            return false;
        }
        else
        {
            final Integer linesAdded = DefaultContentManager.getIntegerDetail(this, "linesAdded");
            final Integer linesRemoved = DefaultContentManager.getIntegerDetail(this, "linesRemoved");

            // A missing line count is treated as zero, so a modified revision with no counts at
            // all still counts as metadata-only.
            return (linesAdded == null || linesAdded == 0) && (linesRemoved == null || linesRemoved == 0);
      }
    }

    public boolean isBinaryOrOversize()
    {
        // A null flag counts as false.
        return (binary != null && binary) || (oversize != null && oversize);
    }

}
