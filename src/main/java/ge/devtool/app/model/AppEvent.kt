package ge.devtool.app.model

/** A domain event posted on the event bus; event types implement it. */
interface AppEvent
