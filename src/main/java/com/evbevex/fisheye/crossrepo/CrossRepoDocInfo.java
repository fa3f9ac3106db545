/*
 * Base for cross-repository index documents. Every subclass gets two stored, untokenised fields: a
 * doctype field holding the DocType id, and a repository field under the name "rep". Subclasses
 * may pass a ready-made repository Field, for example one read back from a search hit.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.index.model.DocInfo;
import com.atlassian.fecru.search.index.model.FieldInfo;

import org.apache.lucene.document.Field;

/**
 * DocInfos from the different cross repo doc types can extend this.
 */
public abstract class CrossRepoDocInfo implements DocInfo  {

    public static final String REP = "rep";

    /**
     * The ids are what is written to the doctype field, so changing one would stop existing
     * documents from matching their type.
     */
    public static enum DocType {
        CHANGESET("1"),
        COMMENT("2"),
        AUTHOR("3"),
        PATH("4"),
        BRANCH("5");
        
        private String id;

        DocType(String typeId) {
            id = typeId;
        }

        public String getId() {
            return id;
        }
    }

    @FieldInfo
    protected final Field doctype;
    @FieldInfo
    protected final Field repository;

    protected CrossRepoDocInfo(DocType docType, String repName) {
        this(docType, makeRepositoryField(repName));
    }

    protected static Field makeRepositoryField(String repName) {
        // Stored so it can be read back from hits, and not analysed so a repository name matches
        // only as a whole.
        return new Field(REP, repName, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    protected CrossRepoDocInfo(DocType docType, Field repository) {
        this.doctype = new Field("doctype", docType.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
        this.repository = repository;
    }

    public String getRepository() {
        return repository.stringValue();
    }
}
