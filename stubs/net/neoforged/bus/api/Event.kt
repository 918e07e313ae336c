// Stand-in for NeoForge's Event (net.neoforged.bus.api.Event): the base of everything posted on an event bus.
package net.neoforged.bus.api

abstract class Event
