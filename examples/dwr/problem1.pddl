; One robot takes a container to the next location.
(define (problem dwr-1)
  (:domain dwr)
  (:objects r1 - robot l1 l2 - location c1 - container)
  (:init
    (adjacent l1 l2) (adjacent l2 l1)
    (at r1 l1) (occupied l1) (unloaded r1)
    (in c1 l1))
  (:goal (in c1 l2)))
