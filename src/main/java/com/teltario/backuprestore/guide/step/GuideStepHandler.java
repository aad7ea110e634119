/*
 * Lifecycle a guide step exposes: run, complete, reset and dismiss.
 */
package com.teltario.backuprestore.guide.step;

public interface GuideStepHandler {

    void run();

    void done();

    void reset();

    void dismiss();


}
