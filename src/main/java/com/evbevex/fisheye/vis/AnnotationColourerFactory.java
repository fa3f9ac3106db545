package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.BlameChunk;

import java.util.List;

/**
 * Makes the colourer of an annotation mode: "age", "mixed" (age by author), or by author for
 * "blame" and any other mode.
 */
public class AnnotationColourerFactory {

    public static AnnotationColourer create(List<BlameChunk> chunks, String mode) {
        AnnotationColourer colourer;
        if ("age".equalsIgnoreCase(mode)) {
            colourer = new AgeColourer();
        } else if ("mixed".equals(mode)) {
            colourer = new AgeBlameColourer();
        } else {
            colourer = new BlameColourer();
        }
        colourer.init(chunks);
        return colourer;
    }
}
