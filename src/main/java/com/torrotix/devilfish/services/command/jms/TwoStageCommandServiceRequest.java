/*
 * Base class for two-stage command requests. It casts the generic Service handed to complete or
 * unableToComplete to CommandService and forwards the call to the matching abstract method. A
 * service that is not a CommandService makes the cast throw ClassCastException.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.TwoStageServiceRequest;
import com.torrotix.devilfish.services.command.CommandService;

abstract class TwoStageCommandServiceRequest
extends CommandServiceRequest
implements TwoStageServiceRequest {

    private static final long serialVersionUID = 1L;

    public TwoStageCommandServiceRequest() {
        super();
    }

    @Override
    public void complete(Service service) {
        complete((CommandService) service);
    }

    @Override
    public void unableToComplete(Service service) {
        unableToComplete((CommandService) service);
    }

    protected abstract void complete(CommandService service);

    protected abstract void unableToComplete(CommandService service);
}
