package com.solromex.cobblemonriderscall.validation

/** Indicates how deep the already-loaded Pokemon entity was checked during eligibility. */
enum class EntityCheckDepth {
    /**
     * The Pokemon had no loaded entity, so entity checks were not run.
     */
    ENTITY_CHECK_DEFERRED,
    EXISTING_ENTITY_READ_ONLY_CHECKED,
    EXISTING_ENTITY_ACTIVE_BEHAVIOUR_CHECKED,
}
