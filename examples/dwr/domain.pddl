; Dock-worker robots: robots move between adjacent locations, one robot at a
; location at a time, and carry one container each.
(define (domain dwr)
  (:requirements :strips :typing :negative-preconditions)
  (:types robot location container)
  (:predicates
    (adjacent ?from - location ?to - location)
    (at ?r - robot ?l - location)
    (occupied ?l - location)
    (in ?c - container ?l - location)
    (loaded ?r - robot ?c - container)
    (unloaded ?r - robot))
  (:action move
    :parameters (?r - robot ?from - location ?to - location)
    :precondition (and (adjacent ?from ?to) (at ?r ?from) (not (occupied ?to)))
    :effect (and (at ?r ?to) (occupied ?to) (not (occupied ?from)) (not (at ?r ?from))))
  (:action load
    :parameters (?r - robot ?c - container ?l - location)
    :precondition (and (at ?r ?l) (in ?c ?l) (unloaded ?r))
    :effect (and (loaded ?r ?c) (not (in ?c ?l)) (not (unloaded ?r))))
  (:action unload
    :parameters (?r - robot ?c - container ?l - location)
    :precondition (and (at ?r ?l) (loaded ?r ?c))
    :effect (and (unloaded ?r) (in ?c ?l) (not (loaded ?r ?c)))))
