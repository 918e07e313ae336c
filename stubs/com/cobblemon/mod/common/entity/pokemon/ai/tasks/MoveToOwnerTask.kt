// Stand-in for Cobblemon's MoveToOwnerTask, the brain task that brings a Pokemon to its owner; only a mixin target here.
package com.cobblemon.mod.common.entity.pokemon.ai.tasks

class MoveToOwnerTask
